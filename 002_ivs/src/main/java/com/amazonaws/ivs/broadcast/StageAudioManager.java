/*
 * Process-wide singleton that chooses and applies Android audio settings for stage sessions. It
 * holds the source, content-type and usage configuration pushed to native code, and switches the
 * system audio mode between normal and in-communication as publishing microphones and Bluetooth
 * SCO links come and go. When no headset or Bluetooth sink is present, it routes output to the
 * built-in speaker. Stage and DeviceDiscovery objects register through weak references: the first
 * registration decides whether platform echo cancellation and noise suppression are used and hands
 * a session id to native code, and the last deregistration releases those effects, restores the
 * mode and removes the system callbacks. initStageAudio installs device, recording and playback
 * callbacks on the main thread, which then keep speaker routing and audio-route notifications
 * current; the configuration can only change while nothing is registered.
 */
package com.amazonaws.ivs.broadcast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioRecordingConfiguration;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The public setters only work before any Stage or DeviceDiscovery registers. The package-level
 * hooks are driven by Stage, DeviceDiscovery and native code, and most audio-mode decisions depend
 * on mUsage and mIsAudioModeManagementEnabled.
 */
@RequiresApi(api = Build.VERSION_CODES.P)
@SuppressWarnings("WeakerAccess")
public class StageAudioManager {

    /**
     * Use case presets for Audio.
     */
    public enum UseCasePreset {
        /**
         * This preset configures the audio for studio podcasting.
         */
        STUDIO(Source.VOICE_PERFORMANCE, ContentType.MUSIC, Usage.MEDIA),

        /**
         * This preset configures the audio for consumers of a stage who will not publish their own audio.
         */
        SUBSCRIBE_ONLY(Source.GENERIC, ContentType.MUSIC, Usage.MEDIA),

        /**
         * This preset configures the audio for video chat.
         */
        VIDEO_CHAT(Source.VOICE_COMMUNICATION, ContentType.SPEECH, Usage.VOICE_COMMUNICATION);

        /**
         * setPreset copies these three values into mSource, mContentType and mUsage. For example,
         * VIDEO_CHAT yields VOICE_COMMUNICATION usage, which makes onJoinStarted force
         * in-communication mode and makes the per-microphone mode logic step aside.
         */
        final Source source;
        final ContentType contentType;
        final Usage usage;

        UseCasePreset(@NonNull Source source, @NonNull ContentType contentType, @NonNull Usage usage) {
            this.source = source;
            this.contentType = contentType;
            this.usage = usage;
        }
    }

    /** The active {@link Source} */
    public @NonNull Source getSource() {
        // This is never null once constructed, because the constructor applies the VIDEO_CHAT
        // preset before returning.
        return mSource;
    }

    /** The active {@link ContentType} */
    public @NonNull ContentType getContentType() {
        return mContentType;
    }

    /** The active {@link Usage} */
    public @NonNull Usage getUsage() {
        return mUsage;
    }

    /**
     * Set the preset for configuring audio.
     *
     * This must be called prior to joining the first stage s.t. the mode is set before `initAudioSession()`.
     * This can not be changed while there are registered `Stage` or `DeviceDiscovery` objects. Use
     * {@link UseCasePreset} for generating this preset.
     * @param preset The desired {@link UseCasePreset}.
     * @throws IllegalStateException If there were registered Stage or DeviceDiscovery objects when called.
     */
    public void setPreset(@NonNull UseCasePreset preset) throws IllegalStateException {
        // The check runs before any field changes, so a throw leaves the old configuration intact.
        // It also prunes garbage-collected weak references, so a Stage that was collected without
        // deregistering no longer blocks the change.
        throwIfRegisteredStageObjects("Cannot change preset while there are unreleased instances of Stage or DeviceDiscovery");
        Logging.d(String.format(Locale.US, "StageAudioManager: setPreset(%s)", preset));
        mSource = preset.source;
        mContentType = preset.contentType;
        mUsage = preset.usage;
        // The three enum ints reach the native layer immediately; STUDIO, for instance, sends
        // source 3, content 1 and usage 1.
        setParameters();

    }

    /**
     * Set the mode for configuring audio via a {@link Source}, {@link ContentType},
     * and {@link Usage}.
     *
     * This must be called prior to joining the first stage s.t. the mode is set before `initAudioSession()`.
     * This can not be changed while there are registered `Stage` or `DeviceDiscovery` objects.
     * @param source The desired {@link Source}.
     * @param contentType The desired {@link ContentType}.
     * @param usage The desired {@link Usage}.
     * @throws IllegalStateException If there were registered Stage or DeviceDiscovery objects when called.
     */
    public void setConfiguration(@NonNull Source source, @NonNull ContentType contentType, @NonNull Usage usage) throws IllegalStateException {
        // Unlike setPreset, any combination is accepted. mUsage alone drives the audio-mode
        // behaviour below, and mSource alone decides at first registration whether platform
        // effects are considered.
        throwIfRegisteredStageObjects("Cannot change configuration while there are unreleased instances of Stage or DeviceDiscovery");
        Logging.d(String.format(Locale.US, "StageAudioManager: setConfiguration(source=%s, contentType=%s, usage=%s)", source, contentType, usage));
        mSource = source;
        mContentType = contentType;
        mUsage = usage;
        setParameters();
    }

    /**
     * The audio source type for the input. This represents the configuration which most closely matches an audio source.
     */
    public enum Source {
        /**
         * Default audio source quality.
         */
        GENERIC(0),

        /**
         * Adjusts for speech.
         */
        VOICE_RECOGNITION(1),

        /**
         * Adjusts for VoIP (e.g. SoftPhone, Video Chat or Voice Communication via BT SCO headset).
         */
        VOICE_COMMUNICATION(2),

        /**
         * Adjusts for singing.
         */
        VOICE_PERFORMANCE(3),

        /**
         * Do not process input audio.
         */
        UNPROCESSED(4);

        /**
         * Value corresponding to the enum used by the internal C++. Only for internal use.
         */
        final int value;

        Source(int value) {
            this.value = value;
        }
    }

    /**
     * The content source type for the output. This represents the configuration which most closely matches a content source.
     */
    public enum ContentType {
        /**
         * Configure audio for movie playback.
         */
        MOVIE(0),

        /**
         * Configure audio for music.
         */
        MUSIC(1),

        /**
         * Configure audio for speech.
         */
        SPEECH(2);

        /**
         * Value corresponding to the enum used by the internal C++. Only for internal use.
         */
        final int value;

        ContentType(int value) {
            this.value = value;
        }
    }

    /**
     * The use case type for the output. This represents the configuration which most closely matches a use case.
     */
    public enum Usage {
        /**
         * Configure audio for a game.
         */
        GAME(0),

        /**
         * Configure audio for media.
         */
        MEDIA(1),

        /**
         * Configure audio for voice call.
         */
        VOICE_COMMUNICATION(2);


        /**
         * Value corresponding to the enum used by the internal C++. Only for internal use.
         */
        final int value;

        Usage(int value) {
            this.value = value;
        }
    }

    /**
     * This lock guards only the lazy creation of gInstance; per-instance state uses mRegisterLock
     * and mEffectsLock.
     */
    private static final Object gInstanceLock = new Object();

    /**
     * Only the application context is stored, because getInstance passes getApplicationContext(),
     * so the static field does not pin an activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static StageAudioManager gInstance;

    static {
        // Runs on class initialisation, which happens before the constructor calls the native
        // setParametersImpl through setPreset.
        Platform.loadBroadcastLibrary();
    }

    /**
     * Only the first caller's context is used to build the instance; every later call returns the
     * same object and ignores its argument.
     */
    public static StageAudioManager getInstance(@NonNull Context context) {
        synchronized (gInstanceLock) {
            if (gInstance == null) {
                gInstance = new StageAudioManager(context.getApplicationContext());
            }
            return gInstance;
        }
    }

    private StageAudioManager(@NonNull Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        Analytics.setup(context);
        assert mAudioManager != null;

        // Each platform listener is built only on API levels where its type exists and is left
        // null otherwise. registerCallbacks and deregisterCallbacks test both the null and the
        // level before using it.
        mDeviceCallback = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? null : new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                super.onAudioDevicesAdded(addedDevices);
                // These callbacks are registered with mMainHandler, so the Impl methods run on the
                // main thread alongside applyAutoSpeakerphone.
                onAudioDevicesAddedImpl(addedDevices);
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                super.onAudioDevicesRemoved(removedDevices);
                onAudioDevicesRemovedImpl(removedDevices);
            }
        };

        mRecordingCallback = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) ? null : new AudioManager.AudioRecordingCallback() {
            @Override
            public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                super.onRecordingConfigChanged(configs);

                // Only recording configurations that report a device produce an entry. A change in
                // which every device is null therefore produces an empty list and is not
                // forwarded.
                var audioRouteInfos = new ArrayList<AudioRouteInfo>();
                for (var config : configs) {
                    String deviceString = ", device null";
                    var device = config.getAudioDevice();
                    if (device != null) {
                        deviceString = ", device =" + device.getProductName() + " with type=" + device.getType();
                        var info = new AudioRouteInfo()
                                .withDirection(AudioRouteInfo.Direction.INPUT)
                                .withDeviceId(device.getId())
                                .withPosition(device.getType())
                                .withSource(config.getClientAudioSource());
                        audioRouteInfos.add(info);
                    }

                    Logging.i("StageAudioManager: onRecordingConfigChanged " + deviceString);
                }

                // Empty lists are never sent, and an unchanged list is suppressed.
                // ArrayList.equals compares element by element using AudioRouteInfo.equals, so a
                // repeat of identical routes is not re-sent to stages.
                if (!audioRouteInfos.isEmpty() && !lastSentInputAudioRouteInfo.equals(audioRouteInfos)) {
                    notifyStageObjsAudioRouteChanged(audioRouteInfos.toArray(new AudioRouteInfo[0]));
                    // The remembered list is updated only after a successful notify, so the next
                    // identical report is filtered.
                    lastSentInputAudioRouteInfo = audioRouteInfos;
                }
            }
        };

        mPlaybackCallback = (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ? null : new AudioManager.AudioPlaybackCallback() {
            @Override
            public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
                super.onPlaybackConfigChanged(configs);

                var audioRouteInfos = new ArrayList<AudioRouteInfo>();
                for (var config : configs) {
                    // Unlike the input side, every playback configuration adds an entry, even one
                    // whose device is unknown or unavailable.
                    final AudioRouteInfo info = new AudioRouteInfo().withDirection(AudioRouteInfo.Direction.OUTPUT);

                    var attr = config.getAudioAttributes();
                    // The device of a playback configuration is only read from S onward. On
                    // earlier levels, entries carry just the content type and usage from the
                    // attributes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        String deviceString = ", device null";
                        var device = config.getAudioDeviceInfo();
                        if (device != null) {
                            info.withDeviceId(device.getId()).withPosition(device.getType());
                            deviceString = ", device= " + device.getProductName() + ", type=" + device.getType();
                        }
                        Logging.i("StageAudioManager: onPlaybackConfigChanged " + attr.toString() + deviceString);
                    } else {
                        Logging.i("StageAudioManager: onPlaybackConfigChanged " + attr.toString());
                    }

                    info.withContentType(attr.getContentType()).withUsage(attr.getUsage());
                    audioRouteInfos.add(info);
                }

                // Output keeps its own last-sent list, separate from input, so an input change
                // never masks an output change or vice versa.
                if (!audioRouteInfos.isEmpty() && !lastSentOutputAudioRouteInfo.equals(audioRouteInfos)) {
                    notifyStageObjsAudioRouteChanged(audioRouteInfos.toArray(new AudioRouteInfo[0]));
                    lastSentOutputAudioRouteInfo = audioRouteInfos;
                }
            }
        };

        // Both listeners only log the change; nothing in this class reacts to them beyond that.
        mModeListener = (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) ? null : new AudioManager.OnModeChangedListener() {
            @Override
            public void onModeChanged(int mode) {
                Logging.i("StageAudioManager: audio mode changed to " + mode);
            }
        };

        mCommunicationDeviceListener = (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) ? null : new AudioManager.OnCommunicationDeviceChangedListener() {
            @Override
            public void onCommunicationDeviceChanged(@Nullable AudioDeviceInfo device) {
                String deviceString = device == null ? " device null " : " device " + device.getProductName() + "with type=" + device.getType();
                Logging.i("StageAudioManager: communication device changed to " + deviceString);
            }
        };

        // setMode posts this runnable 2 s after each mode change. It tells every registered Stage
        // to use voice-communication playback only if the last requested mode, read when it runs,
        // is in-communication.
        mDelayedRestartStream = new Runnable() {
            @Override
            public void run() {
                Logging.i("StageAudioManager: restart stream after 2 seconds");
                shouldUseVoiceCommunicationForAudioPlayback(mCurrentRequestedAudioMode == AudioManager.MODE_IN_COMMUNICATION);
            }
        };

        // Bluetooth.registerBluetoothScoConnectedCallback installs this callback in
        // registerPublishAudioDevice, so it acts only after a non-video device has been registered
        // for publishing.
        mBluetoothScoCallback = new Bluetooth.BluetoothScoConnectedCallback() {
            @Override
            public void onBluetoothScoConnected() {
                if (!mIsAudioModeManagementEnabled) {
                    Logging.i("StageAudioManager: Audio mode management is disabled, not touching audio mode");
                    return;
                }
                // This early return avoids calling setMode, and with it rescheduling the delayed
                // stream restart, when the mode is already in-communication.
                if (mCurrentRequestedAudioMode == AudioManager.MODE_IN_COMMUNICATION) {
                    Logging.i("StageAudioManager: MODE_IN_COMMUNICATION already when bluetooth SCO connected");
                    return;
                }
                Logging.i("StageAudioManager: Setting MODE_IN_COMMUNICATION since bluetooth SCO connected");
                // setMode schedules mDelayedRestartStream. On S and later, stages therefore learn
                // of the switch only after the 2 s delay; below S they are told immediately and
                // again when the runnable fires.
                setMode(AudioManager.MODE_IN_COMMUNICATION);

                // before S, also switch stage audio playback to voice communication right away
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    shouldUseVoiceCommunicationForAudioPlayback(true);
                }
            }

            @Override
            public void onBluetoothScoDisconnected() {
                if (!mIsAudioModeManagementEnabled) {
                    Logging.i("StageAudioManager: Audio mode management is disabled, not touching audio mode");
                    return;
                }
                // This mirrors the connect case: if normal mode is already requested, nothing is
                // reset or rescheduled.
                if (mCurrentRequestedAudioMode == AudioManager.MODE_NORMAL) {
                    Logging.i("StageAudioManager: MODE_NORMAL already when bluetooth SCO disconnected");
                    return;
                }
                Logging.i("StageAudioManager: Setting MODE_NORMAL since bluetooth SCO disconnected");
                setMode(AudioManager.MODE_NORMAL);

                // before S, also switch stage audio playback away from voice communication right away
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    shouldUseVoiceCommunicationForAudioPlayback(false);
                }
            }
        };

        // The main-looper handler runs the device, recording and playback callbacks, the delayed
        // restart, and initAudioImpl, so these share one thread.
        mMainHandler = new Handler(Looper.getMainLooper());

        // The registration list, the publish map and their lock are all created before setPreset
        // below, which calls throwIfRegisteredStageObjects and needs the lock and list to exist.
        mRegisteredStageObjects = new ArrayList<>();
        mRegisteredPublishAudioStreams = new HashMap<>();
        mRegisterLock = new Object();
        mSetSpeakerDevice = false;

        mInitSessionDone = new AtomicBoolean(false);
        mInitAudioDone = new AtomicBoolean(false);

        // The permission result is only logged; construction carries on whether or not it is
        // granted.
        int res = mContext.checkPermission(android.Manifest.permission.MODIFY_AUDIO_SETTINGS, android.os.Process.myPid(), android.os.Process.myUid());
        if (res == PackageManager.PERMISSION_DENIED) {
            final String message = "Permission MODIFY_AUDIO_SETTINGS is not granted";
            Logging.e("Permission MODIFY_AUDIO_SETTINGS is not granted");
        }

        // This sets the default configuration and pushes it to native code. It cannot throw here
        // because a new instance has no registered stage objects.
        setPreset(UseCasePreset.VIDEO_CHAT);
    }

    /**
     * When disabled, mode switching, speaker routing and SCO reactions are skipped. knownDevices
     * is still refreshed, and platform effects are still chosen at first registration.
     */
    public void setAudioModeManagementEnabled(boolean isEnabled) {
      throwIfRegisteredStageObjects("Cannot change audio mode management enabled state while there are unreleased instances of Stage or DeviceDiscovery");
      Logging.d(String.format(Locale.US, "StageAudioManager: setAudioModeManagementEnabled(%b)", isEnabled));
      mIsAudioModeManagementEnabled = isEnabled;
    }

    private final Context mContext;
    private final Handler mMainHandler;

    private final AudioManager mAudioManager;

    /**
     * Weak references keep this singleton from holding a Stage alive. Dead entries are pruned on
     * register, deregister and the configuration check.
     */
    private final List<WeakReference<Object>> mRegisteredStageObjects;
    /**
     * Keyed by device urn. Only microphone descriptors that are Bluetooth or default ever reach
     * this map, and only when usage is not VOICE_COMMUNICATION.
     */
    private final Map<String, Device.Descriptor> mRegisteredPublishAudioStreams;
    /**
     * Guards mRegisteredStageObjects in registration, deregistration, the configuration check and
     * route notifications.
     */
    private final Object mRegisterLock;

    private static final int RESTART_STREAM_DELAY_MS = 2000;
    private final AudioDeviceCallback mDeviceCallback;
    private final AudioManager.AudioRecordingCallback mRecordingCallback;
    private final AudioManager.AudioPlaybackCallback mPlaybackCallback;
    private final AudioManager.OnModeChangedListener mModeListener;
    private final AudioManager.OnCommunicationDeviceChangedListener mCommunicationDeviceListener;

    private final Bluetooth.BluetoothScoConnectedCallback mBluetoothScoCallback;
    private final Runnable mDelayedRestartStream;
    /**
     * Used below S only. It records that this manager turned speakerphone on, so speakerphone is
     * turned off only when it was this class that enabled it.
     */
    private boolean mSetSpeakerDevice;
    /**
     * Besides preventing double registration, this flag makes the device add/remove handlers
     * ignore events that arrive before initialisation or after the last deregistration.
     */
    private boolean mCallbacksRegistered;

    /**
     * This is the net count of Bluetooth SCO and BLE headset devices reported as added minus those
     * removed. It is maintained only while usage is not VOICE_COMMUNICATION and callbacks are
     * registered.
     */
    private int mBluetoothMicrophoneCount = 0;
    /**
     * Holds the last mode this manager requested, not a value read back from AudioManager. setMode
     * compares against it to skip repeats.
     */
    private int mCurrentRequestedAudioMode = AudioManager.MODE_NORMAL;
    /**
     * This is the id of the built-in speaker set as communication device on S and later. A value
     * of 0 means this manager has not set one or has cleared it.
     */
    private int mCurrentSpeakerDeviceId;
    private boolean mIsAudioModeManagementEnabled = true;

    /**
     * Same-mode requests return early, so the delayed restart is not rescheduled. Otherwise any
     * pending restart is cancelled and a new one posted. For example, switching to
     * in-communication and back to normal within 1 s leaves one runnable, 2 s after the second
     * call, which reads normal and sends false.
     */
    private void setMode(int mode) {
        if (mode == mCurrentRequestedAudioMode) {
            Logging.i("StageAudioManager: already requested mode=" + mode);
            return;
        }

        Logging.i("StageAudioManager: calling setMode=" + mode);
        mAudioManager.setMode(mode);
        mCurrentRequestedAudioMode = mode;

        // reschedule the delayed stream restart for the new mode
        mMainHandler.removeCallbacks(mDelayedRestartStream);
        mMainHandler.postDelayed(mDelayedRestartStream, RESTART_STREAM_DELAY_MS);
    }

    private void onAudioDevicesAddedImpl(AudioDeviceInfo[] addedDevices) {
        Logging.d("StageAudioManager: onAudioDevicesAddedImpl");

        // Events are ignored until initStageAudio has registered callbacks, and again after the
        // last stage object deregisters.
        if (!mCallbacksRegistered) return;

        // Bluetooth microphones are counted only for usages other than VOICE_COMMUNICATION, the
        // only case in which registerPublishAudioDevice and deregisterPublishAudioStream read the
        // count.
        if (mUsage != Usage.VOICE_COMMUNICATION) {
            for (var device : addedDevices) {
                if (isBluetoothMicrophone(device.getType())) ++mBluetoothMicrophoneCount;
            }
        }

        boolean change = false;
        for (var device : addedDevices) {
            final int deviceId = device.getId();
            final int deviceType = device.getType();
            // For an unknown id, SparseIntArray.get returns the -1 default. A new id of an
            // interesting type, or a known id whose type changed, therefore triggers
            // re-evaluation. For example, a wired headset with an id absent from the last snapshot
            // yields -1, which differs from its type, so change becomes true.
            if (knownDevices.get(deviceId, -1) != deviceType && isInterestingDeviceType(deviceType)) {
                change = true;
            }
        }
        if (change) {
            // applyAutoSpeakerphone also rebuilds knownDevices, so the next event is compared
            // against the fresh snapshot.
            applyAutoSpeakerphone();
        }
    }

    private void onAudioDevicesRemovedImpl(AudioDeviceInfo[] removedDevices) {
        Logging.d("StageAudioManager: onAudioDevicesRemovedImpl");

        if (!mCallbacksRegistered) return;

        if (mUsage != Usage.VOICE_COMMUNICATION) {
            for (var device : removedDevices) {
                if (isBluetoothMicrophone(device.getType())) --mBluetoothMicrophoneCount;
            }
        }

        boolean change = false;
        for (var device : removedDevices) {
            final int deviceId = device.getId();
            final int deviceType = device.getType();
            // Only a removal of an id present in the last snapshot counts. Devices that were never
            // captured, or whose type is not interesting, leave routing untouched.
            if (knownDevices.get(deviceId, -1) != -1 && isInterestingDeviceType(deviceType)) {
                change = true;
            }
        }
        if (change) {
            applyAutoSpeakerphone();
        }
    }

    /**
     * These are the device types whose arrival or removal can change speaker routing. The list
     * includes USB accessory, which isHeadphoneOutput does not count, so such a change re-runs
     * routing without itself suppressing the speaker.
     */
    private boolean isInterestingDeviceType(int deviceType) {
        switch (deviceType) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return true;

            default:
                return false;
        }
    }

    /**
     * The checks run in order: management enabled, usage not VOICE_COMMUNICATION, not a video
     * device, SCO callback installed, microphone, Bluetooth-or-default position, then the
     * Bluetooth count. Only a descriptor passing every step switches the mode to in-communication.
     */
    void registerPublishAudioDevice(@NonNull Device.Descriptor device) {
        if (!mIsAudioModeManagementEnabled) {
          Logging.i("StageAudioManager: Audio mode management is disabled, not touching audio mode");
          return;
        }

        // do nothing if we don't touch the audio mode
        if (mUsage == Usage.VOICE_COMMUNICATION) {
            Logging.i("StageAudioManager: Not changing mode because usage is VOICE_COMMUNICATION");
            return;
        }

        // Camera, user-image and screen descriptors return before the SCO callback is installed.
        // Any other non-video type, microphone or not, installs it.
        if (device.type == Device.Descriptor.DeviceType.CAMERA ||
            device.type == Device.Descriptor.DeviceType.USER_IMAGE ||
            device.type == Device.Descriptor.DeviceType.SCREEN) {
            Logging.i("StageAudioManager: Not changing mode for video device: " + device.urn);
            return;
        }

        // follow bluetooth SCO connection changes to adjust the audio mode
        Bluetooth.registerBluetoothScoConnectedCallback(mBluetoothScoCallback);

        // Past this point the SCO callback is already registered, so SCO connect and disconnect
        // events drive the mode even for non-microphone audio devices.
        if (device.type != Device.Descriptor.DeviceType.MICROPHONE) {
            Logging.i("StageAudioManager: Not changing mode because not attaching mic");
            return;
        }

        // only change mode for a bluetooth or default microphone
        if (device.position != Device.Descriptor.Position.BLUETOOTH && !device.isDefault) {
            Logging.i("StageAudioManager: Not changing mode because no bluetooth or default mic");
            return;
        }

        // putIfAbsent keeps the first descriptor per urn. The entry is recorded even when the mode
        // stays normal below, so deregisterPublishAudioStream can weigh it later. For example, a
        // default mic with no Bluetooth mics counted is stored but leaves the mode normal, while a
        // Bluetooth mic switches mode whatever the count.
        mRegisteredPublishAudioStreams.putIfAbsent(device.urn, device);

        // if the default microphone is used but there are no bluetooth microphones then don't modify mode
        if (device.isDefault && mBluetoothMicrophoneCount < 1) {
            Logging.i("StageAudioManager: Not changing mode because default but no bluetooth mics");
            return;
        }

        Logging.i("StageAudioManager: Setting MODE_IN_COMMUNICATION");
        // This goes through setMode, which also schedules the delayed voice-communication switch
        // for stages.
        setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * This only applies the enabled and usage guards, not the video or position filters. Removing
     * an urn that was never stored leaves the map unchanged and falls through to the checks below.
     */
    void deregisterPublishAudioStream(@NonNull Device.Descriptor device) {
      if (!mIsAudioModeManagementEnabled) {
        Logging.i("StageAudioManager: Audio mode management is disabled, not touching audio mode");
        return;
      }

        // do nothing if we don't touch the audio mode
        if (mUsage == Usage.VOICE_COMMUNICATION) {
            Logging.i("StageAudioManager: Not changing mode because usage is VOICE_COMMUNICATION");
            return;
        }

        // remove it from our map of devices
        mRegisteredPublishAudioStreams.remove(device.urn);

        // if our map is empty, we should always move back to NORMAL
        if (mRegisteredPublishAudioStreams.isEmpty()) {
            // With nothing published, the mode returns to normal and the SCO callback is dropped,
            // so later SCO events no longer change the mode.
            Logging.i("StageAudioManager: Setting MODE_NORMAL because not publishing audio");
            setMode(AudioManager.MODE_NORMAL);
            Bluetooth.deregisterBluetoothScoConnectedCallback();
            return;
        }

        // check to see if we can move to normal mode
        boolean shouldUseModeNormal = true;
        // Any remaining Bluetooth mic, or a remaining default mic while at least one Bluetooth
        // microphone is counted, keeps in-communication mode. For example, a default mic with a
        // count of 1 keeps the mode unchanged.
        for (var desc : mRegisteredPublishAudioStreams.values()) {
            if (desc.position == Device.Descriptor.Position.BLUETOOTH) shouldUseModeNormal = false;
            if (desc.isDefault && mBluetoothMicrophoneCount > 0) shouldUseModeNormal = false;
        }

        // don't continue if we shouldn't be changing mode
        if (!shouldUseModeNormal) {
            Logging.i("StageAudioManager: Shouldn't move to MODE_NORMAL");
            return;
        }

        Logging.i("StageAudioManager: Setting MODE_NORMAL");
        setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * The overloads restrict callers to Stage and DeviceDiscovery, while both kinds share one
     * registration list.
     */
    void registerStageObject(@NonNull Stage stage) {
        registerStageObjectImpl(stage);
    }

    void registerStageObject(@NonNull DeviceDiscovery discovery) {
        registerStageObjectImpl(discovery);
    }

    void deregisterStageObject(@NonNull Stage stage) {
        deregisterStageObjectImpl(stage);
    }

    void deregisterStageObject(@NonNull DeviceDiscovery discovery) {
        deregisterStageObjectImpl(discovery);
    }

    /**
     * This applies only to VOICE_COMMUNICATION usage. It calls AudioManager directly instead of
     * setMode, so no delayed stream restart is scheduled, but mCurrentRequestedAudioMode is still
     * updated for later comparisons.
     */
    void onJoinStarted(@NonNull Stage stage) {
      if (!mIsAudioModeManagementEnabled) {
        Logging.i("StageAudioManager: Audio mode management is disabled, not touching audio mode");
        return;
      }

        if (mUsage == Usage.VOICE_COMMUNICATION) {
            Logging.d("StageAudioManager: Setting MODE_IN_COMMUNICATION");
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mCurrentRequestedAudioMode = AudioManager.MODE_IN_COMMUNICATION;
        }
    }

    /**
     * The lock-free check lets later stages skip the main-thread hop. The caller must not be on
     * the main thread, because it blocks on a latch that only a main-thread task releases, and
     * that task would never run.
     */
    void initStageAudio(@NonNull Stage stage) {
        if (mInitAudioDone.get()) {
            return;
        }

        assert (Looper.myLooper() != Looper.getMainLooper());

        var latch = new CountDownLatch(1);
        mMainHandler.post(() -> {
            initAudioImpl();
            latch.countDown();
        });

        try {
            // If interrupted, the method returns without waiting, and the posted initialisation
            // still completes later on the main thread.
            latch.await();
        } catch (InterruptedException exception) {
            // Do nothing
        }
    }

    /**
     * This second check on the main thread covers two callers that both passed the first check in
     * initStageAudio before either task ran.
     */
    private void initAudioImpl() {
        // redo check on the main thread
        if (mInitAudioDone.get()) return;

        // Callbacks are registered before routing is applied. applyAutoSpeakerphone then seeds
        // knownDevices, which the device handlers compare against.
        registerCallbacks();
        applyAutoSpeakerphone();

        mInitAudioDone.set(true);
    }

    /**
     * Each step runs only if every earlier one did, so an N-level device gets the device and
     * recording callbacks and stops there. The flag is set before registering so a repeat call
     * returns early.
     */
    private void registerCallbacks() {
        if (mDeviceCallback == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        if (mCallbacksRegistered) return;
        mCallbacksRegistered = true;

        mAudioManager.registerAudioDeviceCallback(mDeviceCallback, mMainHandler);
        if (mRecordingCallback == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        mAudioManager.registerAudioRecordingCallback(mRecordingCallback, mMainHandler);
        if (mPlaybackCallback == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        mAudioManager.registerAudioPlaybackCallback(mPlaybackCallback, mMainHandler);
        if (mModeListener == null || mCommunicationDeviceListener == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        mAudioManager.addOnModeChangedListener(mContext.getMainExecutor(), mModeListener);
        mAudioManager.addOnCommunicationDeviceChangedListener(mContext.getMainExecutor(), mCommunicationDeviceListener);
    }

    /**
     * This mirrors registerCallbacks step by step. IllegalArgumentException from an already
     * removed callback is logged and ignored, and the Bluetooth SCO deregistration at the end is
     * reached only on S and later.
     */
    private void deregisterCallbacks() {
        if (mDeviceCallback == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        if (!mCallbacksRegistered) return;
        mCallbacksRegistered = false;

        try { mAudioManager.unregisterAudioDeviceCallback(mDeviceCallback); }
        catch (IllegalArgumentException exception) {Logging.w("StageAudioManager: Already unregistered audio device callback");}

        if (mRecordingCallback == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        try { mAudioManager.unregisterAudioRecordingCallback(mRecordingCallback); }
        catch (IllegalArgumentException exception) {Logging.w("StageAudioManager: Already unregistered audio recording callback");}

        if (mPlaybackCallback == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try { mAudioManager.unregisterAudioPlaybackCallback(mPlaybackCallback); }
        catch (IllegalArgumentException exception) {Logging.w("StageAudioManager: Already unregistered audio playback callback");}

        if (mModeListener == null || mCommunicationDeviceListener == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        try { mAudioManager.removeOnModeChangedListener(mModeListener); }
        catch (IllegalArgumentException exception) {Logging.w("StageAudioManager: Already removed mode changed listener");}
        try { mAudioManager.removeOnCommunicationDeviceChangedListener(mCommunicationDeviceListener); }
        catch (IllegalArgumentException exception) {Logging.w("StageAudioManager: Already removed communication device listener");}

        Bluetooth.deregisterBluetoothScoConnectedCallback();
    }

    /**
     * On S and later, routing uses the communication-device API; from M up to S it toggles
     * speakerphone. In both branches the device snapshot is refreshed before the enabled check.
     */
    private void applyAutoSpeakerphone() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            var devices = mAudioManager.getAvailableCommunicationDevices();
            // update list of known devices
            knownDevices.clear();
            for (var device : devices) {
                knownDevices.put(device.getId(), device.getType());
            }

            // only change settings if user asks us to
            if (!mIsAudioModeManagementEnabled) {
              Logging.i("StageAudioManager: Audio mode management is disabled, not applying speaker device");
              return;
            }

            // set if we have one, or clear if we don't
            AudioDeviceInfo speakerDevice = null;
            boolean hasBluetoothOrHeadphoneCommunicationDevice = false;
            // Only sinks are considered. Any Bluetooth or headphone sink takes priority, and the
            // built-in speaker is picked only when none exists.
            for (var device : devices) {
                if (!device.isSink()) continue;
                if (isBluetoothOutput(device.getType()) || isHeadphoneOutput(device.getType())) hasBluetoothOrHeadphoneCommunicationDevice = true;
                else if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) speakerDevice = device;
            }
            if (hasBluetoothOrHeadphoneCommunicationDevice) {
                // The speaker is cleared only when this manager set it earlier (non-zero id) and
                // the system's current communication device is still a built-in speaker. Any other
                // device the system has chosen is left alone.
                if (mCurrentSpeakerDeviceId != 0) {
                    AudioDeviceInfo currentDevice = mAudioManager.getCommunicationDevice();
                    if (currentDevice != null && currentDevice.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        Logging.i("StageAudioManager: Clearing speaker communication device");
                        mAudioManager.clearCommunicationDevice();
                        mCurrentSpeakerDeviceId = 0;
                    }
                }
            } else if (speakerDevice != null) {
                Logging.i("StageAudioManager: Setting speaker as communication device");
                // Re-setting the same speaker id is skipped. A failed set leaves the id unchanged,
                // so the next routing pass tries again.
                if (mCurrentSpeakerDeviceId != speakerDevice.getId()) {
                    if (mAudioManager.setCommunicationDevice(speakerDevice)) {
                        mCurrentSpeakerDeviceId = speakerDevice.getId();
                    } else {
                        Logging.e("StageAudioManager: Unable to enable set communication device to speaker");
                    }
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // make sure to change known devices
            var devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            // Below S, all output devices form the snapshot, instead of the communication-device
            // list.
            knownDevices.clear();
            for (var device : devices) {
                knownDevices.put(device.getId(), device.getType());
            }

            // only change settings if user asks us to
            if (!mIsAudioModeManagementEnabled) {
              Logging.i("StageAudioManager: Audio mode management is disabled, not applying speaker device");
              return;
            }

            boolean hasBluetoothOrHeadphoneCommunicationDevice = false;
            // As on S and later, only sinks count, and any Bluetooth or headphone sink suppresses
            // the speaker.
            for (var device : devices) if (device.isSink() && (isBluetoothOutput(device.getType()) || isHeadphoneOutput(device.getType()))) hasBluetoothOrHeadphoneCommunicationDevice = true;
            if (hasBluetoothOrHeadphoneCommunicationDevice) {
                if (mSetSpeakerDevice) {
                  Logging.i("StageAudioManager: Setting speakerphone off");
                  mAudioManager.setSpeakerphoneOn(false);
                  mSetSpeakerDevice = false;
                }
            } else {
              // With no headset or Bluetooth sink, speakerphone is switched on on every pass and
              // the flag records that this class did it.
              Logging.i("StageAudioManager: Setting speakerphone on");
              mSetSpeakerDevice = true;
              mAudioManager.setSpeakerphoneOn(true);
            }
        }
    }

    /**
     * Dead references are pruned and duplicates detected by identity. The object is then added,
     * and only the first live registration resets session state and chooses platform effects.
     */
    private void registerStageObjectImpl(@NonNull Object object) {
        Logging.i("StageAudioManager: registering: " + object);

        synchronized (mRegisterLock) {
            boolean found = false;
            var iter = mRegisteredStageObjects.iterator();
            while (iter.hasNext()) {
                var ref = iter.next();
                var obj = ref.get();
                if (obj == null) {
                    iter.remove();
                } else if (obj == object) {
                    found = true;
                }
            }

            if (found) {
                return;
            }

            mRegisteredStageObjects.add(new WeakReference<>(object));
            // A size of 1 means no other live object remained after pruning. For example, a Stage
            // that was collected without deregistering is pruned, so the next registration counts
            // as first and re-decides effects.
            if (mRegisteredStageObjects.size() == 1) {
                mInitSessionDone.set(false);

                synchronized (mEffectsLock) {
                    // Platform AEC and NS are considered only for the VOICE_COMMUNICATION source
                    // on Q and later. Each also needs an implementation that isEffectTypeAvailable
                    // accepts.
                    if (mSource == Source.VOICE_COMMUNICATION) {
                        mEnableNativeAEC = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isNativeAECSupported();
                        mEnableNativeNS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isNativeNSSupported();
                    } else {
                        mEnableNativeAEC = false;
                        mEnableNativeNS = false;
                    }
                    if (mEnableNativeAEC || mEnableNativeNS) {
                        // A fresh session id is generated only when an effect is enabled.
                        // Otherwise 0 is passed, which initAudioSessionImpl treats as nothing to
                        // create.
                        mEffectsSessionId = mAudioManager.generateAudioSessionId();
                    } else {
                        mEffectsSessionId = 0;
                    }
                    Logging.i(String.format(Locale.US, "Using Native Android AEC: %s, Native Android NS: %s, session id = %d", mEnableNativeAEC, mEnableNativeNS, mEffectsSessionId));
                    // The chosen id and flags go to native code while mEffectsLock is held, so
                    // initAudioSessionImpl sees a consistent set of values.
                    setSessionIdImpl(mEffectsSessionId, mEnableNativeAEC, mEnableNativeNS);
                }
            }
        }
    }

    /**
     * This removes the object by identity along with any dead references. Teardown happens only
     * when the list ends up empty, including when the object was never registered and only dead
     * entries remained.
     */
    private void deregisterStageObjectImpl(@NonNull Object object) {
        Logging.i("StageAudioManager: deregistering: " + object);

        synchronized (mRegisterLock) {
            var iter = mRegisteredStageObjects.iterator();
            while (iter.hasNext()) {
                var ref = iter.next();
                var obj = ref.get();
                if (obj == null || obj == object) {
                    iter.remove();
                }
            }

            if (mRegisteredStageObjects.isEmpty()) {
                if (!mIsAudioModeManagementEnabled) {
                  Logging.i("StageAudioManager: Audio mode management is disabled, not restoring audio mode to MODE_NORMAL");
                } else if (mUsage == Usage.VOICE_COMMUNICATION) {
                    Logging.i("StageAudioManager: Setting audio mode: MODE_NORMAL");
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                }

                synchronized (mEffectsLock) {
                    if (mEffectNativeAEC != null) {
                        mEffectNativeAEC.release();
                        mEffectNativeAEC = null;
                    }
                    if (mEffectNativeNS != null) {
                        mEffectNativeNS.release();
                        mEffectNativeNS = null;
                    }
                    mEffectsSessionId = 0;
                    mEnableNativeAEC = false;
                    mEnableNativeNS = false;
                    // Clearing both flags lets the next first registration redo the native session
                    // and the main-thread callback registration.
                    mInitSessionDone.set(false);
                    mInitAudioDone.set(false);
                }
                deregisterCallbacks();
            }
        }
    }

    /**
     * Tell registered Stage objects whether to use voice communication for audio playback.
     *
     * @param shouldUseVoiceCommunication Whether or not to use voice communication mode.
     */
    private void shouldUseVoiceCommunicationForAudioPlayback(boolean shouldUseVoiceCommunication) {
        // Only Stage objects receive the switch; DeviceDiscovery entries and collected references
        // fail the instanceof test and are skipped.
        for (var stageObject : mRegisteredStageObjects) {
            var obj = stageObject.get();
            if (obj instanceof Stage) {
                Logging.i("Stage: setVoiceCommunication="+ shouldUseVoiceCommunication);
                ((Stage) obj).setVoiceCommunication(shouldUseVoiceCommunication);
            }
        }
    }

    /**
     * Live objects are collected and dead references pruned under the lock. If any remain, the
     * message lists them by toString, for example "StageAudioManager: <message>: [stageA,
     * discoveryB]".
     */
    private void throwIfRegisteredStageObjects(@NonNull String message) throws IllegalStateException {
        synchronized (mRegisterLock) {
            var objects = new ArrayList<>();
            var iter = mRegisteredStageObjects.iterator();
            while (iter.hasNext()) {
                var ref = iter.next();
                var obj = ref.get();
                if (obj == null) {
                    iter.remove();
                } else {
                    objects.add(obj);
                }
            }

            if (!objects.isEmpty()) {
                var builder = new StringBuilder("StageAudioManager: ").append(message);
                builder.append(": [");
                for (int i = 0; i < objects.size(); i++) {
                    if (i != 0) {
                        builder.append(", ");
                    }
                    builder.append(objects.get(i));
                }
                builder.append("]");
                throw new IllegalStateException(builder.toString());
            }

        }
    }

    /**
     * This is called from the main-thread recording and playback callbacks. Holding mRegisterLock
     * keeps the list stable against concurrent registration.
     */
    private void notifyStageObjsAudioRouteChanged(@NonNull AudioRouteInfo[] audioRouteInfos) {
        synchronized (mRegisterLock) {
            for (var stageObject : mRegisteredStageObjects) {
                var obj = stageObject.get();
                if (obj instanceof Stage) {
                    ((Stage) obj).audioRouteChanged(audioRouteInfos);
                }
            }
        }
    }

    /**
     * These are the output types that count as Bluetooth when deciding whether to leave the
     * built-in speaker unused.
     */
    @SuppressLint("InlinedApi")
    private boolean isBluetoothOutput(int type) {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                || type == AudioDeviceInfo.TYPE_BLE_SPEAKER;
    }

    /**
     * This is a narrower set than isBluetoothOutput: A2DP and BLE speaker carry no microphone, so
     * only SCO and BLE headset affect mBluetoothMicrophoneCount.
     */
    @SuppressLint("InlinedApi")
    private boolean isBluetoothMicrophone(int type) {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET;
    }

    /**
     * These are the wired and USB output types that, like Bluetooth, stop the built-in speaker
     * from being selected.
     */
    @SuppressLint("InlinedApi")
    private boolean isHeadphoneOutput(int type) {
        return type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_USB_HEADSET
                || type == AudioDeviceInfo.TYPE_USB_DEVICE;
    }

    /**
     * Guards the effect fields shared by registration, deregistration and initAudioSessionImpl,
     * which native code can trigger.
     */
    private final Object mEffectsLock = new Object();
    /**
     * A value of 0 means no platform effect session; otherwise it comes from
     * AudioManager.generateAudioSessionId at first registration.
     */
    private int mEffectsSessionId;
    private boolean mEnableNativeAEC;
    private boolean mEnableNativeNS;
    private AudioEffect mEffectNativeAEC;
    private AudioEffect mEffectNativeNS;

    private Source mSource;
    private ContentType mContentType;
    private Usage mUsage;
    private final AtomicBoolean mInitSessionDone;
    private final AtomicBoolean mInitAudioDone;
    /**
     * Filled on the first successful query and reused afterwards. A null result is not cached, so
     * the next check queries again.
     */
    private AudioEffect.Descriptor[] mCachedAudioEffects;

    // software AEC implementations that are not used as native AEC
    private static final UUID[] DENY_LIST_SW_AEC = new UUID[]{
            UUID.fromString("bb392ec0-8d4d-11e0-a896-0002a5d5c51b"),
            UUID.fromString("62678340-e92c-11e2-91e2-0800200c9a66"),
            UUID.fromString("9f35ed76-0b66-4330-8f79-e39ca266dc7c"),
            UUID.fromString("a4a00091-9087-426b-9d60-af3a70f6a20a")
    };

    // software NS implementations that are not used as native NS
    private static final UUID[] DENY_LIST_SW_NS = new UUID[]{
            UUID.fromString("c06c8400-8e06-11e0-9cb6-0002a5d5c51b"),
            UUID.fromString("be5c4bf4-e77e-4b3e-9810-b7416ee95ad3"),
            UUID.fromString("300abe9f-dfc5-4340-9c4b-79ef1be4e651")
    };

    /**
     * Accepts the first AEC descriptor only if it is not on DENY_LIST_SW_AEC and not implemented
     * by the platform's open-source project.
     */
    private boolean isNativeAECSupported() {
        return isEffectTypeAvailable(AudioEffect.EFFECT_TYPE_AEC, DENY_LIST_SW_AEC);
    }

    private boolean isNativeNSSupported() {
        return isEffectTypeAvailable(AudioEffect.EFFECT_TYPE_NS, DENY_LIST_SW_NS);
    }

    /**
     * Only the first descriptor whose type matches decides the result; later descriptors of the
     * same type are never examined. For example, if the first AEC entry is deny-listed, the answer
     * is false even when a hardware AEC follows.
     */
    private boolean isEffectTypeAvailable(UUID effectType, UUID[] denyListedSw) {
        AudioEffect.Descriptor[] effects = getAvailableEffects();
        if (effects == null) {
            return false;
        }
        for (AudioEffect.Descriptor d : effects) {
            if (d.type.equals(effectType)) {
                for (UUID sw : denyListedSw) {
                    if (d.uuid.equals(sw)) {
                        return false;
                    }
                }
                if (d.implementor.equals("The Android Open Source Project")) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    private AudioEffect.Descriptor[] getAvailableEffects() {
        if (mCachedAudioEffects != null) {
            return mCachedAudioEffects;
        }
        mCachedAudioEffects = AudioEffect.queryEffects();
        return mCachedAudioEffects;
    }

    /**
     * Native code enters here with a context, resolves the singleton and creates the effects for
     * the current session id.
     */
    @SuppressWarnings("unused") // Called from native code
    private static void initAudioSessionFromNative(Context context) {
        StageAudioManager audio = StageAudioManager.getInstance(context);
        audio.initAudioSession();
    }

    /**
     * This fast path avoids the effects lock once the session has been initialised for the current
     * registration cycle.
     */
    private void initAudioSession() {
        if (mInitSessionDone.get()) {
            return;
        }

        initAudioSessionImpl();
    }

    /**
     * When no effect was chosen (id 0), the session is simply marked done. Each effect is created
     * at most once per cycle, and creation failures are logged and not retried until the last
     * deregistration resets the flag.
     */
    private void initAudioSessionImpl() {
        int effectsSessionId = mEffectsSessionId;
        if (effectsSessionId <= 0 || mInitSessionDone.get()) {
            mInitSessionDone.set(true);
            return;
        }

        AudioEffect.Descriptor descriptor;
        Logging.i("Initializing Native Android effects for session = " + effectsSessionId);
        synchronized (mEffectsLock) {
            if (mEnableNativeAEC && mEffectNativeAEC == null) {
                try {
                    AcousticEchoCanceler canceler = AcousticEchoCanceler.create(effectsSessionId);
                    if (canceler == null) {
                        Logging.w("Native Android AEC failed to create");
                    } else {
                        descriptor = canceler.getDescriptor();
                        Logging.i(String.format(Locale.US, "Native Android AEC effect: %s %s %s", descriptor.name, descriptor.uuid, descriptor.implementor));
                        if (canceler.getEnabled()) {
                            Logging.i("Native Android AEC is already enabled");
                        } else {
                            if (canceler.setEnabled(true) == AudioEffect.SUCCESS) {
                                Logging.i("Native Android AEC is successfully enabled");
                            } else {
                                Logging.w("Native Android AEC could not be enabled");
                            }
                        }
                        // The canceler is kept even if enabling failed, so
                        // deregisterStageObjectImpl still releases it.
                        mEffectNativeAEC = canceler;
                    }
                } catch (Exception x) {
                    Logging.w("Cannot initialize Native Android AEC", x);
                }
            }

            if (mEnableNativeNS && mEffectNativeNS == null) {
                try {
                    NoiseSuppressor suppressor = NoiseSuppressor.create(effectsSessionId);
                    if (suppressor == null) {
                        Logging.w("Native Android NS failed to create");
                    } else {
                        descriptor = suppressor.getDescriptor();
                        Logging.i(String.format(Locale.US, "Native Android NS effect: %s %s %s", descriptor.name, descriptor.uuid, descriptor.implementor));
                        if (suppressor.getEnabled()) {
                            Logging.i("Native Android NS is already enabled");
                        } else {
                            if (suppressor.setEnabled(true) == AudioEffect.SUCCESS) {
                                Logging.i("Native Android NS is successfully enabled");
                            } else {
                                Logging.w("Native Android NS could not be enabled");
                            }
                        }
                        // As with AEC, the suppressor is kept whatever its enabled state, so
                        // teardown releases it.
                        mEffectNativeNS = suppressor;
                    }
                } catch (Exception x) {
                    Logging.e("Cannot initialize native NS", x);
                }
            }
        }

        // This is set after both attempts, whether or not they succeeded, so later calls return
        // early until the next first registration clears it.
        mInitSessionDone.set(true);
    }

    @SuppressLint("InlinedApi")
    private void setParameters() {
      // Sends the enum values used by the native layer, in source, content and usage order.
      setParametersImpl(mSource.value, mContentType.value, mUsage.value);
    }

    private native void setParametersImpl(int source, int content, int usage);
    private native void setSessionIdImpl(int sessionId, boolean enableNativeAEC, boolean enableNativeNS);

    /**
     * Maps device id to device type from the last applyAutoSpeakerphone pass. The add and remove
     * handlers use it to decide whether routing must be re-evaluated.
     */
    private final SparseIntArray knownDevices = new SparseIntArray();
    /**
     * These hold the last route lists sent for input and output. They start empty, so the first
     * non-empty report in each direction is always forwarded.
     */
    private ArrayList<AudioRouteInfo> lastSentInputAudioRouteInfo = new ArrayList<>();
    private ArrayList<AudioRouteInfo> lastSentOutputAudioRouteInfo = new ArrayList<>();
}

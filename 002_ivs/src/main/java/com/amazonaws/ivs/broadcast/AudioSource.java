/*
 * Wraps one native audio source handle and describes the audio inputs on the device. Microphones
 * are described from Android AudioDeviceInfo. User-supplied sources are the only ones that accept
 * configure and appendBuffer, which push PCM data into the native handle. Discovery picks settings
 * nearest 48000 Hz and 2 channels, and the device listener reports added or removed inputs through
 * the same conversion. Stats come from native code through onStats, are posted to the main thread,
 * and reach the callback under a lock shared with setStatsCallback and invalidate.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AudioSource extends AudioDevice {

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void setGain(Float gain) {
        // Synchronized like appendBuffer, so from Java a gain change and a buffer append on this
        // source never overlap. A null gain throws NullPointerException when unboxed to float.
        setGain(this.handle, gain);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void configure(int channels, BroadcastConfiguration.AudioSampleRate sampleRate, Format format) {
        // Only USER_AUDIO sources may be reconfigured. The channel count must be 1 or 2, so 0 or 3
        // throws an invalid-parameter exception before native code is touched.
        if (descriptor.type != Descriptor.DeviceType.USER_AUDIO) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0, "Cannot configure AudioDevice when DeviceType is not USER_AUDIO (type=" + descriptor.type.toString() + ")", false);
        } else if (channels > 2 || channels < 1) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_PARAMETER, 0, "Invalid AudioDevice configuration parameters (channels=" + channels + ")", false);
        }

        // The native call runs before the descriptor is updated, so if it throws, the descriptor
        // still shows the old settings. The format is sent as its enum ordinal (for example,
        // FLOAT32 as 2), so the order of the Format constants matters to native code.
        setConfiguration(this.handle, channels, sampleRate.value, format.ordinal());
        this.descriptor.channelCount = channels;
        this.descriptor.sampleRate = sampleRate.value;
        this.descriptor.audioFormat = format;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized int appendBuffer(ByteBuffer audioBuffer, long size, long presentationTimeUs) {
        // Every rejection returns -1 without calling native code. The cases are: a wrong device
        // type, a non-direct buffer, a capacity smaller than size, or a size above MaxByteSize.
        if (descriptor.type != Descriptor.DeviceType.USER_AUDIO) {
            return -1;
        }

        // Checks capacity, not position or remaining bytes; a direct buffer of capacity 4096
        // accepts size 4096 whatever its current position.
        if (!audioBuffer.isDirect() || audioBuffer.capacity() < size) {
            return -1;
        }

        if (size > MaxByteSize) {
            return -1;
        }

        return appendBuffer(this.handle, audioBuffer, size, presentationTimeUs);
    }

    /**
     * Audio Devices have no rotation
     */
    @Override
    void setRotation(float degrees) {}

    /**
     * {@inheritDoc}
     */
    @Override
    public Descriptor getDescriptor() {
        return this.descriptor;
    }

    /**
     * Audio sources do not need to be opened and will always be valid
     */
    @Override
    void open() {}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValid() {
        // Audio Sources are always active
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTag() {
        return this.tag;
    }

    @Override
    void invalidate() {
        // Uses the same lock as onStats, so stats runnables already posted to the main thread find
        // null here and deliver nothing afterwards.
        synchronized(this.statsCallbackLock) {
            this.statsCallback = null;
        }
    }

    @Override
    public void setStatsCallback(StatsCallback statsCallback) {
        synchronized(this.statsCallbackLock) {
            this.statsCallback = statsCallback;
            // Native code is told whether a callback exists. The flag is set inside the lock, so
            // it matches the stored callback.
            setStatsCallbackHint(this.handle, statsCallback != null);
        }

        // A non-null callback also makes native code close the other sources and start this one;
        // passing null does neither.
        if (statsCallback != null) {
            // if this gets called, we should ensure that it's the only source that is active
            closeOtherSourcesAndStart(this.handle);
        }
    }


    @RequiresApi(23)
    static AudioDeviceCallback registerDeviceListener(Context context, Handler handler, DevicesChangedCallback callback) {
        // Each added or removed AudioDeviceInfo is converted by getDescriptor. Devices it rejects
        // (outputs and unmapped types) are dropped, and the callback is skipped when none remain.
        AudioDeviceCallback audioCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                super.onAudioDevicesAdded(addedDevices);
                ArrayList<Descriptor> descriptors = new ArrayList<>();
                for (AudioDeviceInfo audioDeviceInfo : addedDevices) {
                    Descriptor descriptor = getDescriptor(audioDeviceInfo);
                    if(descriptor != null) {
                        descriptors.add(descriptor);
                    }
                }
                if(!descriptors.isEmpty()) {
                    callback.devicesAdded(descriptors.toArray(new Descriptor[0]));
                }
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                super.onAudioDevicesRemoved(removedDevices);
                ArrayList<Descriptor> descriptors = new ArrayList<>();
                for (AudioDeviceInfo audioDeviceInfo : removedDevices) {
                    Descriptor descriptor = getDescriptor(audioDeviceInfo);
                    if(descriptor != null) {
                        descriptors.add(descriptor);
                    }
                }
                if(!descriptors.isEmpty()) {
                    callback.devicesRemoved(descriptors.toArray(new Descriptor[0]));
                }
            }
        };
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Events arrive on the given handler's thread. The returned object must be kept and passed
        // to unregisterDeviceListener to stop delivery.
        am.registerAudioDeviceCallback(audioCallback, handler);
        return audioCallback;
    }

    AudioSource(Descriptor descriptor, String tag, long handle) {
        this.descriptor = descriptor;
        this.handle = handle;
        this.tag = tag;
    }

    @RequiresApi(23)
    static void unregisterDeviceListener(Context context, AudioDeviceCallback audioCallback) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.unregisterAudioDeviceCallback(audioCallback);
    }

    /**
     * Builds a descriptor for a user-supplied source with defaults of 48000 Hz, 2 channels and
     * INT16, which configure can later change.
     */
    AudioSource(String tag, long handle) {
        this.handle = handle;
        Descriptor descriptor = new Descriptor();
        // Ids start at 999: the first user source gets "999" and urn "audio-input:999", and the
        // next gets "1000".
        descriptor.deviceId = Integer.toString(999 + userDeviceIndex++);
        descriptor.urn = "audio-input:" + descriptor.deviceId;
        descriptor.type = Descriptor.DeviceType.USER_AUDIO;
        descriptor.position = Descriptor.Position.UNKNOWN;
        descriptor.streams = new Descriptor.StreamType[] {Descriptor.StreamType.PCM};
        descriptor.sampleRate = BroadcastConfiguration.AudioSampleRate.RATE_48000.value;
        descriptor.channelCount = 2;
        descriptor.audioFormat = Format.INT16;
        descriptor.isDefault = false;
        descriptor.friendlyName = "User-supplied audio";
        this.descriptor = descriptor;
        this.tag = tag;
    }

    /**
     * The first entry is always a default primary microphone with id -1. Before Android O only
     * that entry is returned; otherwise every input that getDescriptor accepts follows it.
     */
    private static Descriptor[] getAudioDevices(Context context) {
        ArrayList<Descriptor> allDevices = new ArrayList<>();
        AudioSource.Descriptor primary = new AudioSource.Descriptor();
        primary.deviceId = "-1";
        primary.urn = "microphone:" + primary.deviceId;
        primary.type = Descriptor.DeviceType.MICROPHONE;
        primary.position = Descriptor.Position.UNKNOWN;
        primary.sampleRate = BroadcastConfiguration.AudioSampleRate.RATE_48000.value;
        primary.channelCount = 2;
        primary.audioFormat = Format.INT16;
        primary.streams = new Descriptor.StreamType[] { Descriptor.StreamType.PCM };
        primary.isDefault = true;
        primary.friendlyName = "System Primary Mic Device";
        allDevices.add(primary);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return allDevices.toArray(new AudioSource.Descriptor[0]);
        }

        // fetch supported input devices and their properties
        AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        assert audio != null;
        AudioDeviceInfo[] audioDevices = audio.getDevices(AudioManager.GET_DEVICES_INPUTS);
        for (AudioDeviceInfo audioDeviceInfo : audioDevices) {
            Descriptor descriptor = getDescriptor(audioDeviceInfo);
            if(descriptor != null) {
                allDevices.add(descriptor);
            }
        }
        return allDevices.toArray(new AudioSource.Descriptor[0]);
    }


    private static int closer(int reference, int candidate, int subject) {
        return Math.abs(reference -subject) < Math.abs(candidate - subject)
                ? reference
                : candidate;
    }

    @RequiresApi(23)
    private static Descriptor getDescriptor(AudioDeviceInfo audioDeviceInfo) {
        // Output-only devices are rejected here; callers treat null as "skip".
        if (!audioDeviceInfo.isSource()) {
            return null;
        }

        int[] sampleRates = audioDeviceInfo.getSampleRates();
        int[] channelCounts = audioDeviceInfo.getChannelCounts();
        int[] encodings = audioDeviceInfo.getEncodings();
        // An empty capability array is replaced with a default (48000 Hz, 2 channels, 16-bit PCM),
        // so pickClosest always gets at least one value.
        if (sampleRates.length == 0) {
            sampleRates = new int[]{48000};
        }

        if (channelCounts.length == 0) {
            channelCounts = new int[]{2};
        }

        if (encodings.length == 0) {
            encodings = new int[] {AudioFormat.ENCODING_PCM_16BIT};
        }

        Descriptor d = new Descriptor();
        d.deviceId = Integer.toString(audioDeviceInfo.getId());
        d.urn = "microphone:" + d.deviceId;
        // Takes the supported value nearest the target. A device reporting 16000 and 44100 gets
        // 44100, and one reporting 1 and 8 channels gets 1.
        d.sampleRate = pickClosest(sampleRates, 48000);
        d.channelCount = pickClosest(channelCounts, 2);
        // NOTE: Presently only FLOAT32 and INT16 is supported so treat anything else as an INT16
        d.audioFormat = contains(encodings, AudioFormat.ENCODING_PCM_FLOAT) ? Format.FLOAT32 : Format.INT16;

        // From Android P the device address is appended to the urn, so two inputs are told apart
        // by address as well as id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            d.urn += ":" + audioDeviceInfo.getAddress();
        }

        int audioDeviceType = audioDeviceInfo.getType();
        Descriptor.Position position;
        // Only built-in mic, wired headset, aux line, USB and classic Bluetooth inputs get a
        // position. This list is narrower than AudioRouteInfo.convertTypeToPosition, which also
        // maps BLE types.
        switch (audioDeviceType) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                position = Descriptor.Position.FRONT;
                break;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_AUX_LINE:
                position = Descriptor.Position.AUX;
                break;
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                position = Descriptor.Position.USB;
                break;
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                position = Descriptor.Position.BLUETOOTH;
                break;
            default:
                // if it's some other input for some other position then we don't know how to handle it
                return null;
        }

        d.type = Descriptor.DeviceType.MICROPHONE;
        d.position = position;
        d.streams = new Descriptor.StreamType[] {Descriptor.StreamType.PCM};
        d.isDefault = false;
        d.friendlyName = "Microphone " + position.toString() + " " + audioDeviceInfo.getProductName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // add the address to the friendly name for an easier identification when selecting
            d.friendlyName += " " + audioDeviceInfo.getAddress();
        }

        return d;
    }

    /**
     * Zero means nothing has been picked yet, so the first value is always taken. A later value
     * replaces it only when strictly nearer, so ties keep the earlier one: {46000, 50000} with
     * target 48000 gives 46000. An empty array returns 0.
     */
    private static int pickClosest(int[] values, int target) {
        int closest = 0;
        for (int value : values) {
            if (closest == 0) {
                closest = value;
            } else if (Math.abs(closest - target) > Math.abs(value - target)) {
                closest = value;
            }
        }
        return closest;
    }

    private static boolean contains(int[] values, int value) {
        for (int i : values) {
            if (i == value)
                return true;
        }
        return false;
    }

    // Used from native
    private void onStats(float peakLevel, float rmsLevel) {
        // Posting to the main looper makes the callback run on the main thread, whatever thread
        // native code calls from. The lock is taken when the runnable runs, not when it is posted.
        this.mainHandler.post(() -> {
            synchronized(this.statsCallbackLock) {
                if (this.statsCallback != null) {
                    this.statsCallback.op(peakLevel, rmsLevel);
                }
            }
        });
    }

    @Override
    public long getHandle() {
        return this.handle;
    }

    protected native void setGain(long handle, float value);
    protected native void setConfiguration(long handle, int channels, int sampleRate, int format);
    protected native int appendBuffer(long handle, ByteBuffer audioBuffer, long size, long presentationTimeUs);
    private native void setStatsCallbackHint(long handle, boolean setStatsCallbackHint);
    private native void closeOtherSourcesAndStart(long handle);

    /**
     * Passed to every native call on this source.
     */
    protected long handle;

    protected final Descriptor descriptor;
    protected final String tag;

    /**
     * Guarded by statsCallbackLock. It is written by setStatsCallback and invalidate, and read by
     * onStats runnables on the main thread.
     */
    private StatsCallback statsCallback;
    private final Object statsCallbackLock = new Object();
    private static final long MaxByteSize = 5760000L; // largest buffer accepted by appendBuffer, in bytes
    /**
     * Static and shared by all instances, so user source ids keep increasing for the whole process
     * lifetime.
     */
    static int userDeviceIndex = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
}

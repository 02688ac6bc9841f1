package com.amazonaws.ivs.broadcast;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceCallback;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * `DeviceDiscovery` allows you to discover and list local {@link Device}s.
 */
public class DeviceDiscovery implements Releasable {
    /**
     * Native instance handle. 0 means already released, and each public method checks it before
     * calling into native code.
     */
    private long handle = 0;
    /**
     * Guards imageDevices, which listLocalDevices replaces and the orientation callback iterates.
     */
    private final Object imageDevicesLock = new Object();
    private final Context context;
    private final Handler devicesChangedHandler;
    private final ArrayList<OnDevicesChangedListener> listenerList;
    private final ArrayList<Device> currentDeviceList;
    private final OrientationManager orientationManager;

    /**
     * Allows you to observe changes to device availability when a local device list is created.
     */
    public interface OnDevicesChangedListener {
        /**
         * This will be posted on the main thread when devices are added.
         *
         * @param discovery     The `DeviceDiscovery` instance whose device list changed.
         * @param devicesAdded A list of new `Device` objects that were added.
         */
        void onDevicesAdded(
                @NonNull DeviceDiscovery discovery,
                @NonNull Collection<Device> devicesAdded
        );

        /**
         * This will be posted on the main thread when devices are removed.
         *
         * @param discovery       The `DeviceDiscovery` instance whose device list changed.
         * @param devicesRemoved A list of `Device` objects that were removed.
         */
        void onDevicesRemoved(
                @NonNull DeviceDiscovery discovery,
                @NonNull Collection<Device> devicesRemoved
        );
    }

    /**
     * A single shared Runnable, so removeCallbacks in postDetectDeviceChanges can drop a pending
     * run before posting again.
     */
    private final Runnable devicesChangedRunnable = this::detectDeviceChanges;

    private List<ImageDevice> imageDevices;

    AudioDeviceCallback audioDeviceCallback;
    CameraManager.AvailabilityCallback cameraDeviceCallback;

    static {
        // The native methods below need the library loaded before any instance exists.
        Platform.loadBroadcastLibrary();
    }

    /**
     * Construct a new `DeviceDiscovery` instance that can be used to discover local devices.
     *
     * @param context Context used to access devices.
     */
    public DeviceDiscovery(Context context) {
        this.context = context;
        // Main-looper handler, so device diffs and listener callbacks run on the main thread, as
        // the listener interface states.
        this.devicesChangedHandler = new Handler(Looper.getMainLooper());
        this.listenerList = new ArrayList<>();
        this.currentDeviceList = new ArrayList<>();
        synchronized (imageDevicesLock) {
            this.imageDevices = new ArrayList<>();
        }

        // Both notifications only schedule a full re-scan. The descriptor arrays are ignored and
        // detectDeviceChanges recomputes the diff itself.
        DevicesChangedCallback devicesChangedCallback = new DevicesChangedCallback() {
            @Override
            public void devicesAdded(Device.Descriptor[] descriptor) {
                postDetectDeviceChanges();
            }

            @Override
            public void devicesRemoved(Device.Descriptor[] descriptor) {
                postDetectDeviceChanges();
            }
        };

        // Change listeners are registered only on API 23 and above. On older versions no change
        // callbacks are wired here.
        if (Build.VERSION.SDK_INT >= 23) {
            audioDeviceCallback = AudioSource.registerDeviceListener(context, devicesChangedHandler, devicesChangedCallback);
        }
        if (Build.VERSION.SDK_INT >= 23) {
            cameraDeviceCallback = CameraSource.registerDeviceListener(context, devicesChangedHandler, devicesChangedCallback);
        }

        StageAudioManagerRegistrationBridge.registerStageObject(context, this);
        // The handle must be set before listLocalDevices below, which returns an empty list while
        // the handle is 0.
        this.handle = instantiate(context);

        // Each rotation is applied to every image device from the latest listing. The lock keeps
        // that list from being swapped during the loop.
        orientationManager = new OrientationManager(context, (rotation) -> {
            synchronized (imageDevicesLock) {
                for (ImageDevice device : imageDevices) {
                    setHandsetRotation(device, rotation.floatValue());
                }
            }
        });

        // Seeds the baseline that detectDeviceChanges diffs against, so devices present at
        // construction are never reported as added.
        currentDeviceList.addAll(listLocalDevices());
    }

    /**
     * If the listener isn't already added to the device list, it is. It will be notified about future device list changes.
     *
     * @param listener The listener to add.
     */
    public void addOnDevicesChangedListener(
            @NonNull OnDevicesChangedListener listener
    ) {
        // Duplicates are ignored, so a listener is notified once per change however often it is
        // added.
        if (!listenerList.contains(listener)) {
            listenerList.add(listener);
        }
    }

    /**
     * If the listener is in the device list, it is removed.
     *
     * @param listener The listener to remove.
     */
    public void removeOnDevicesChangedListener(
            @NonNull OnDevicesChangedListener listener
    ) {
        listenerList.remove(listener);
    }

    @Override
    protected void finalize() throws Throwable {
        // release() returns at once when the handle is 0, so this does nothing after an explicit
        // release.
        try {
            if (handle != 0) {
                Logging.e("DeviceDiscovery not released, releasing from finalizer");
            }
            release();
        } finally {
            super.finalize();
        }
    }

    /**
     * Release the `DeviceDiscovery` and underlying resources.
     */
    @Override
    public synchronized void release() {
        // Second and later calls stop here, so release can be called more than once.
        if (handle == 0) {
            return;
        }

        // Rotation updates and pending diffs are stopped before releaseImpl, so none of them runs
        // against a freed native handle.
        orientationManager.release();
        listenerList.clear();
        // The null token removes every pending post, including a queued devicesChangedRunnable.
        devicesChangedHandler.removeCallbacksAndMessages(null);
        if (cameraDeviceCallback != null && Build.VERSION.SDK_INT >= 23) {
            CameraSource.unregisterDeviceListener(context, cameraDeviceCallback);
            cameraDeviceCallback = null;
        }
        if (audioDeviceCallback != null && Build.VERSION.SDK_INT >= 26) {
            AudioSource.unregisterDeviceListener(context, audioDeviceCallback);
            audioDeviceCallback = null;
        }
        StageAudioManagerRegistrationBridge.deregisterStageObject(context, this);
        releaseImpl(handle);
        // Cleared only after the native release. Other methods treat 0 as released.
        handle = 0;
    }

    /**
     * Get a list of available {@link Device}s (eg. a front facing camera) that can be
     * added to a mixer for compositing.
     *
     * @return An unmodifiable list of {@link Device} objects.
     */
    public List<Device> listLocalDevices() {
        if (handle == 0) {
            Logging.e("listLocalDevices called after DeviceDiscovery has been released");
            // After release this returns an empty list instead of throwing.
            return new ArrayList<>();
        }

        // Permissions are checked on every call, so a permission granted after construction shows
        // up in the next listing.
        boolean cameraPermission = context.getPackageManager().checkPermission(Manifest.permission.CAMERA, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        boolean recordAudioPermission = context.getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

        Device[] devices = listLocalDevicesImpl(context, cameraPermission, recordAudioPermission);
        synchronized (imageDevicesLock) {
            // The list is rebuilt and filled while the lock is held, so the rotation callback sees
            // either the old set or the complete new one.
            imageDevices = new ArrayList<>(devices.length);
            for (Device device : devices) {
                if (device instanceof ImageDevice) {
                    imageDevices.add((ImageDevice) device);
                }
            }
        }
        // Arrays.asList is backed by the devices array. The wrapper blocks writes through the
        // returned list.
        return Collections.unmodifiableList(Arrays.asList(devices));
    }

    /**
     * Create an object that allows you to publish image data to the session.
     *
     * @param size Image size.
     * @return The custom image source, which will be owned by the caller.
     */
    public CustomImageSource createImageInputSource(
            @NonNull BroadcastConfiguration.Vec2 size
    ) {
        // After release this returns null. A native failure further down throws instead.
        if (handle == 0) {
            Logging.e("createImageInputSource called after DeviceDiscovery has been released");
            return null;
        }

        Logging.d(String.format(Locale.US, "DeviceDiscovery: createImageInputSource(width=%f, height=%f)", size.x, size.y));

        CustomImageSource device = (CustomImageSource) createImageInputSource(context, size.x, size.y);
        if (device == null) {
            throw new BroadcastException("Device", ErrorType.ERROR, 0,
                    "Failed to create image input source.", false);
        }
        return device;
    }

    /**
     * Create an object that allows you to publish audio data to the session.
     *
     * @param channels   The number of input channels.
     * @param sampleRate Sample Rate of the input audio samples.
     * @param format     Format of the input audio samples (ie. floating point/integer)
     * @return The custom audio source, which will be owned by the caller.
     */
    public CustomAudioSource createAudioInputSource(
            int channels,
            @NonNull BroadcastConfiguration.AudioSampleRate sampleRate,
            @NonNull AudioDevice.Format format
    ) {
        if (handle == 0) {
            Logging.e("createAudioInputSource called after DeviceDiscovery has been released");
            return null;
        }

        Logging.d(String.format(Locale.US, "DeviceDiscovery: createAudioInputSource(channels=%d, sampleRate=%d, format=%s)", channels, sampleRate.value, format));

        // Native creation takes no arguments. Channels, rate and format are applied afterwards by
        // configure.
        CustomAudioSource device = (CustomAudioSource) createAudioInputSource();
        if (device != null) {
            device.configure(channels, sampleRate, format);
        } else {
            throw new BroadcastException("Device", ErrorType.ERROR_INVALID_STATE, 0,
                    "Not ready", false);
        }

        return device;
    }

    /**
     * Only devices that opt in follow the handset rotation.
     */
    static void setHandsetRotation(ImageDevice device, float rotation) {
        if (device.willRotateOnConfigurationChanges()) {
            device.setRotation(rotation);
        }
    }

    private void postDetectDeviceChanges() {
        // Coalesces bursts: several notifications arriving before the main thread runs produce a
        // single re-scan.
        devicesChangedHandler.removeCallbacks(devicesChangedRunnable);
        devicesChangedHandler.post(devicesChangedRunnable);
    }

    private void detectDeviceChanges() {
        // Devices are matched by descriptor urn. Example: old {A,B} and new {B,C} give added [C]
        // and removed [A].
        List<Device> oldDeviceList = currentDeviceList;
        HashMap<String, Device> oldDeviceMap = new HashMap<>();
        for (Device item : oldDeviceList) {
            oldDeviceMap.put(item.getDescriptor().urn, item);
        }

        List<Device> newDeviceList = listLocalDevices();
        HashMap<String, Device> newDeviceMap = new HashMap<>();
        for (Device item : newDeviceList) {
            newDeviceMap.put(item.getDescriptor().urn, item);
        }

        ArrayList<Device> addedList = new ArrayList<>();
        for (Device item : newDeviceList) {
            if (oldDeviceMap.get(item.getDescriptor().urn) == null) {
                addedList.add(item);
            }
        }

        ArrayList<Device> removedList = new ArrayList<>();
        for (Device item : oldDeviceList) {
            if (newDeviceMap.get(item.getDescriptor().urn) == null) {
                removedList.add(item);
            }
        }

        // Listeners are called only for non-empty changes, and additions are reported before
        // removals.
        if (!addedList.isEmpty()) {
            final List<Device> immutable = Collections.unmodifiableList(addedList);
            callDevicesAddedListenerList(immutable);
        }
        if (!removedList.isEmpty()) {
            final List<Device> immutable = Collections.unmodifiableList(removedList);
            callDevicesRemovedListenerList(immutable);
        }

        // Refilled in place because the field is final. This also happens after listeners run, so
        // they are told about the diff against the previous baseline.
        currentDeviceList.clear();
        currentDeviceList.addAll(newDeviceList);
    }

    private void callDevicesAddedListenerList(Collection<Device> devicesAdded) {
        for (OnDevicesChangedListener iter : listenerList) {
            iter.onDevicesAdded(this, devicesAdded);
        }
    }

    private void callDevicesRemovedListenerList(Collection<Device> devicesRemoved) {
        for (OnDevicesChangedListener iter : listenerList) {
            iter.onDevicesRemoved(this, devicesRemoved);
        }
    }

    private native long instantiate(Context context);

    private native void releaseImpl(long handle);

    private static native Device[] listLocalDevicesImpl(Context context, boolean cameraPermission, boolean recordAudioPermission);

    private static native Device createImageInputSource(Context context, float width, float height);

    private static native Device createAudioInputSource();
}

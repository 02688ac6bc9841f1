/*
 * Fronts a native broadcast session, reached through `handle`, and manages the devices attached to
 * it. Public calls are checked against the creating thread and validated at once. Attach and
 * detach work is queued on a single-threaded executor, so native calls run in submission order,
 * and completion callbacks are posted back to the main looper. The attached-device list is shared
 * by callers, the executor and the orientation callback under the instance monitor. A bound
 * capture service supplies screen and system-audio sources. release sets a flag that drops later
 * queued work, then queues one last teardown task that detaches devices, frees the native handle
 * and stops the executor.
 */
package com.amazonaws.ivs.broadcast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceCallback;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class Session {
    /**
     * Zero means there is no native session; release zeroes it before releaseImpl runs, so
     * getHandle returns 0 from then on.
     */
    long handle = 0;
    final Context context;
    SessionListener listener;
    /**
     * Guarded by the instance monitor in the add, has and list methods, the detach task and the
     * orientation callback.
     */
    final ArrayList<Device> attachedDevices;
    /**
     * Built by initMixer from the handle value at that moment, so it stays null until a subclass
     * sets the handle and calls initMixer.
     */
    Mixer mixer;

    /**
     * Set only by release and read both when a task is submitted and when it runs, so tasks queued
     * before release but not yet run are dropped.
     */
    boolean isReleased;

    protected native boolean isReady(long handle);

    public static Device.Descriptor[] listAvailableDevices(Context context) {
        return Device.listAvailableDevices(context);
    }

    /**
     * Only onError must be implemented; the other callbacks default to no-ops. onError can arrive
     * on the calling thread from a thread check, on the executor thread when an attach fails, or
     * on the main thread from service setup.
     */
    abstract static class SessionListener {
        public abstract void onError(@NonNull BroadcastException exception);

        public void onDeviceAdded(@NonNull Device.Descriptor descriptor) {
        }

        public void onDeviceRemoved(@NonNull Device.Descriptor descriptor) {
        }

        public void onAudioStats(double peak, double rms) {
        }

        public void onAnalyticsEvent(@NonNull String name, @NonNull String properties) {
        }
    }

    /**
     * Receives device-change callbacks and the posted onComplete callbacks of the attach and
     * system-audio calls.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /*
     * These are used to verify that a particular API is accessed from the correct thread.
     */
    final long targetThreadId;
    final ExecutorService executor;
    /**
     * Written by the thread factory when the executor creates its only thread, which happens on
     * the first submit. Until then it stays 0, so checkCurrentThread(true) only accepts the
     * creating thread.
     */
    long executorThreadId;

    Session(@NonNull Context applicationContext, @Nullable SessionListener listener) {
        this.context = applicationContext;
        this.listener = listener;
        this.attachedDevices = new ArrayList<>();
        // Holds the session monitor while rotating, so the attached list can't change mid-loop;
        // only image devices are rotated.
        this.orientationManager = new OrientationManager(applicationContext, rotation -> {
            synchronized (Session.this) {
                float tempRot = rotation.floatValue();
                for (Device tempDevice : attachedDevices) {
                    if (tempDevice instanceof ImageDevice) {
                        setHandsetRotation((ImageDevice) tempDevice, tempRot);
                    }
                }
            }
        });
        // The constructing thread becomes the only one the strict thread check accepts.
        targetThreadId = Thread.currentThread().getId();
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "IVS-Session");
            executorThreadId = t.getId();
            return t;
        });
    }

    void initMixer() {
        // The mixer is given this session's strict thread check, so mixer calls follow the same
        // thread rule.
        mixer = new Mixer(handle, this::checkCurrentThread);
    }

    /**
     * Both listeners deliver on the main handler into devicesChangedCallback; release unregisters
     * them under the same API 23 gate.
     */
    void initDeviceCallbacks() {
        if (Build.VERSION.SDK_INT >= 23) {
            cameraDeviceCallback = CameraSource.registerDeviceListener(context, mainHandler, devicesChangedCallback);
        }

        if (Build.VERSION.SDK_INT >= 23) {
            audioDeviceCallback = AudioSource.registerDeviceListener(context, mainHandler, devicesChangedCallback);
        }
    }


    public boolean isReady() {
        checkCurrentThread();
        return isReady(getHandle());
    }

    /**
     * Also accepts the executor thread, because the release teardown task clears the listener from
     * there.
     */
    void setListener(SessionListener listener) {
        checkCurrentThread(true);
        this.listener = listener;
    }

    /**
     * No thread check here; the native side receives the enum constant's name in lower case.
     */
    public void setLogLevel(BroadcastConfiguration.LogLevel logLevel) {
        // Java-side log level
        com.amazonaws.ivs.broadcast.Logging.setLogLevel(logLevel.systemLogLevel());

        // Native log level
        setLogLevel(handle, logLevel.toString().toLowerCase());
    }

    /**
     * Returns a copy, so callers such as exchangeDevices and stopSystemCapture can queue detaches
     * while looping without touching the live list.
     */
    public synchronized List<Device> listAttachedDevices() {
        checkCurrentThread(true);
        return new ArrayList<>(attachedDevices);
    }

    /**
     * Does no duplicate check; the executor attach paths call hasAttachedDevice first.
     */
    synchronized void addAttachedDevice(final Device newDevice) {
        if (newDevice != null) {
            attachedDevices.add(newDevice);
        }
    }

    /**
     * Matches by urn, not by object identity, so a different Device with the same urn counts as
     * attached.
     */
    synchronized boolean hasAttachedDevice(final Device.Descriptor descriptor) {
        for (Device device : attachedDevices) {
            if (device.getDescriptor().urn.equals(descriptor.urn)) {
                return true;
            }
        }

        return false;
    }


    /*
     * Callback for when devices are added/removed
     */
    AudioDeviceCallback audioDeviceCallback;
    CameraManager.AvailabilityCallback cameraDeviceCallback;

    /**
     * For each descriptor, Bluetooth microphones are reported to the Bluetooth helper first, then
     * the current listener, if any, is told.
     */
    final DevicesChangedCallback devicesChangedCallback = new DevicesChangedCallback() {
        @Override
        public void devicesAdded(Device.Descriptor[] devices) {
            for (Device.Descriptor descriptor : devices) {
                if (descriptor.position == Device.Descriptor.Position.BLUETOOTH && descriptor.type == Device.Descriptor.DeviceType.MICROPHONE) {
                    Bluetooth.onNewBluetoothDeviceDiscovered(context, descriptor);
                }

                if (Session.this.listener != null) {
                    Session.this.listener.onDeviceAdded(descriptor);
                }
            }
        }

        @Override
        public void devicesRemoved(Device.Descriptor[] devices) {
            for (Device.Descriptor descriptor : devices) {
                if (descriptor.position == Device.Descriptor.Position.BLUETOOTH && descriptor.type == Device.Descriptor.DeviceType.MICROPHONE) {
                    Bluetooth.onBluetoothDeviceDisconnected(context, descriptor);
                }

                if (Session.this.listener != null) {
                    Session.this.listener.onDeviceRemoved(descriptor);
                }
            }
        }
    };


    /*
     * Orientation (screen/handset)
     */
    private final OrientationManager orientationManager;

    /**
     * Devices that don't follow configuration changes keep their own rotation.
     */
    static void setHandsetRotation(ImageDevice device, float rotation) {
        if (device.willRotateOnConfigurationChanges()) {
            device.setRotation(rotation);
        }
    }

    /*
     * Devices
     */

    public void attachDevice(@NonNull Device.Descriptor descriptor, boolean bindToPreference, @Nullable TypedLambda<Device> onComplete) {
        // The descriptor and readiness checks throw at once on the caller's thread, while the real
        // attach runs later on the executor. On success onComplete is posted to the main thread;
        // on failure only the listener hears of it, from the executor thread.
        checkCurrentThread();
        if (!descriptor.isValid()) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0, "DeviceDescriptor is not in a valid state", false);
        }
        if (!isReady(getHandle())) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0, "Not ready", false);
        }
        Logging.d(String.format(Locale.US, "Session: attachDevice(deviceId=%s)", descriptor.deviceId));
        submitToExecutor(() -> {
            // Checked inside the task, so if the same urn is queued twice the second run sees the
            // first device already added and returns without calling onComplete.
            if (hasAttachedDevice(descriptor)) {
                Logging.d(String.format(Locale.US, "Session: attachDevice(deviceId=%s) is already attached", descriptor.deviceId));
                return;
            }

            // A null result is treated as a failed attach.
            final Device device = attachDeviceDescriptorImpl(getHandle(), descriptor, context, bindToPreference);

            if (device != null) {
                addAttachedDevice(device);

                // Notify the Bluetooth handling that a Bluetooth microphone is now in use
                if ((descriptor.type == Device.Descriptor.DeviceType.MICROPHONE) && (descriptor.position == Device.Descriptor.Position.BLUETOOTH)) {
                    Bluetooth.onBluetoothDeviceActivated(context, device);
                }

                // If this is an ImageDevice, set the initial rotation
                if (device instanceof ImageDevice) {
                    // Gives a new image device the current orientation right away instead of
                    // waiting for the next orientation change.
                    setHandsetRotation((ImageDevice) device, (float) orientationManager.getCurrentOrientation());
                }

                if (onComplete != null) {
                    mainHandler.post(() -> onComplete.op(device));
                }
            } else {
                Logging.e("Failed to attach device " + descriptor.deviceId);
                if (listener != null) {
                    listener.onError(new BroadcastException("BroadcastSession", ErrorType.ERROR, 0, "Failed to attach device " + descriptor.deviceId, false));
                }
            }
        });
    }

    public void attachDevice(@NonNull Device.Descriptor descriptor, @Nullable TypedLambda<Device> onComplete) {
        // Binding to the preference is the default; exchangeDevices passes false instead.
        attachDevice(descriptor, true, onComplete);
    }

    public void attachDevice(@NonNull Device device) {
        // Unlike the descriptor overload, the native attach result isn't checked, so the device is
        // added to the list whenever the task runs and isn't a duplicate.
        checkCurrentThread();
        if (!device.isValid()) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0, "Device is not in a valid state", false);
        }
        if (!isReady(getHandle())) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0, "Not ready", false);
        }
        Logging.d(String.format(Locale.US, "Session: attachDevice(deviceId=%s)", device.getDescriptor().deviceId));
        submitToExecutor(() -> {
            if (hasAttachedDevice(device.getDescriptor())) {
                Logging.d(String.format(Locale.US, "Session: attachDevice(deviceId=%s) is already attached", device.getDescriptor().deviceId));
                return;
            }

            attachDeviceImpl(handle, device, context, true);

            addAttachedDevice(device);

            // If this is an ImageDevice, set the initial rotation
            if (device instanceof ImageDevice) {
                setHandsetRotation((ImageDevice) device, (float) orientationManager.getCurrentOrientation());
            }
        });
    }

    public void attachDevice(@NonNull Device.Descriptor descriptor) {
        attachDevice(descriptor, null);
    }

    private native Device attachDeviceDescriptorImpl(long handle, final Device.Descriptor descriptor, final Context context, final boolean bindToPreference);

    private native void attachDeviceImpl(long handle, final Device device, final Context context, final boolean bindToPreference);

    public void detachDevice(@NonNull Device.Descriptor toRemove) {
        // The device is found by deviceId plus type, not by urn, and only the first match is
        // handled.
        checkCurrentThread();
        Logging.d(String.format(Locale.US, "Session: detachDevice(deviceId=%s)", toRemove.deviceId));
        submitToExecutor(() -> {
            synchronized (Session.this) {
                // The break after remove is needed, because advancing this for-each after removing
                // from the ArrayList would normally throw ConcurrentModificationException.
                for (Device device : attachedDevices) {
                    Device.Descriptor descriptor = device.getDescriptor();
                    if (toRemove.deviceId.equals(descriptor.deviceId) && toRemove.type == descriptor.type) {

                        // Clean up internal entities before releasing
                        if (device instanceof ScreenSource || device instanceof SystemAudioSource) {
                            // Screen and system-audio sources give back their virtual display and
                            // projection hold before the native detach.
                            device.invalidate();
                        }
                        detachDeviceImpl(getHandle(), device);
                        attachedDevices.remove(device);
                        // Sources made by createImageInputSource or createAudioInputSource are
                        // also released after the native detach.
                        if (customSources.containsKey(device.getDescriptor().urn)) {
                            Releasable doomedDevice = customSources.get(device.getDescriptor().urn);
                            if (doomedDevice != null) {
                                doomedDevice.release();
                            }
                        }
                        break;
                    }
                }
            }
        });
    }

    private native void detachDeviceImpl(long handle, final Device device);

    public void detachDevice(@NonNull Device device) {
        checkCurrentThread();
        // Detaches by descriptor, so whichever attached device shares this deviceId and type is
        // removed, not necessarily this instance.
        detachDevice(device.getDescriptor());
    }

    public void awaitDeviceChanges(Runnable callback) {
        // The executor runs tasks in order on one thread, so the callback reaches the main thread
        // only after every task queued before it has run.
        checkCurrentThread();
        if (isReleased) {
            Logging.w("Session: awaitDevice - session has already been released");
            return;
        }
        // Submitted directly rather than through submitToExecutor, so a release that happens after
        // this point does not drop it.
        executor.submit(() -> mainHandler.post(callback));
    }

    public void exchangeDevices(Device oldDevice, Device.Descriptor newDescriptor, @Nullable TypedLambda<Device> onComplete) {
        // The old device's mixer binding is read first. A detach and then an attach are queued in
        // that order on the executor, so the old device is gone before the new one attaches. The
        // completion callback, run on the main thread, applies the saved binding to the new
        // device. If the new attach fails, the old device stays detached and onComplete is never
        // called.
        checkCurrentThread();
        if (oldDevice.getDescriptor().type != newDescriptor.type) {
            throw new BroadcastException("Session", ErrorType.ERROR_INVALID_PARAMETER, 0, "Device types must match", false);
        }
        if (!isReady(getHandle())) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0, "Not ready", false);
        }
        Logging.d(String.format(Locale.US, "Session: exchangeDevices(old=%s, new=%s)", oldDevice.getDescriptor().deviceId, newDescriptor.deviceId));
        boolean found = false;
        for (Device device : listAttachedDevices()) {
            if (device.getDescriptor().urn.equals(oldDevice.getDescriptor().urn)) {
                String binding = getMixer().getDeviceBinding(oldDevice);
                detachDevice(oldDevice);
                attachDevice(newDescriptor, false, newDevice -> {
                    if (binding != null) {
                        getMixer().bind(newDevice, binding);
                    }
                    if (onComplete != null) {
                        onComplete.op(newDevice);
                    }
                });
                found = true;
                break;
            }
        }
        if (!found) {
            throw new BroadcastException("session", ErrorType.ERROR_INVALID_PARAMETER, 0, "Device not attached", false);
        }
    }

    public void exchangeDevices(Device.Descriptor oldDescriptor, Device.Descriptor newDescriptor, @Nullable TypedLambda<Device> onComplete) {
        // Resolves the descriptor by urn to an attached Device and delegates; the delegate repeats
        // the lookup and its own checks.
        checkCurrentThread();
        boolean found = false;
        for (Device device : listAttachedDevices()) {
            if (device.getDescriptor().urn.equals(oldDescriptor.urn)) {
                found = true;
                exchangeDevices(device, newDescriptor, onComplete);
                break;
            }
        }

        if (!found) {
            throw new BroadcastException("Session", ErrorType.ERROR_INVALID_PARAMETER, 0, "Device not attached", false);
        }
    }

    public SurfaceSource createImageInputSource() {
        // Created synchronously on the caller's thread rather than on the executor. It is
        // registered in customSources so detachDevice releases it, and added to the attached list
        // here without a native attach call.
        checkCurrentThread();
        if (!isReady(getHandle())) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0, "Not ready", false);
        }
        Logging.d("Session: createImageInputSource");
        final CustomImageSource device = (CustomImageSource) createImageInputSource(handle, context);
        if (device == null) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR, 0, "Failed to create image input source", false);
        }
        synchronized (Session.this) {
            customSources.put(device.getDescriptor().urn, device);
        }

        addAttachedDevice(device);

        return device;
    }

    private native Device createImageInputSource(long handle, Context context);

    public AudioDevice createAudioInputSource(int channels, BroadcastConfiguration.AudioSampleRate sampleRate, AudioDevice.Format format) {
        // There is no readiness check up front; a null native result is reported as not ready. The
        // source is configured after registration and before it joins the attached list.
        checkCurrentThread();
        Logging.d(String.format(Locale.US, "Session: createAudioInputSource(channels=%d, sampleRate=%d, format=%s)", channels, sampleRate.value, format));
        final CustomAudioSource device = (CustomAudioSource) createAudioInputSource(handle);
        if (device == null) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0, "Not ready", false);
        }
        synchronized (Session.this) {
            customSources.put(device.getDescriptor().urn, device);
        }

        device.configure(channels, sampleRate, format);

        addAttachedDevice(device);

        return device;
    }

    private native Device createAudioInputSource(long handle);

    public ImagePreviewView getPreviewView() {
        checkCurrentThread(true);
        // Defaults to the texture-backed preview with FIT aspect mode.
        return getPreviewView(BroadcastConfiguration.AspectMode.FIT);
    }

    public ImagePreviewView getPreviewView(BroadcastConfiguration.AspectMode mode) {
        checkCurrentThread(true);
        return getPreviewTextureView(mode);
    }

    public ImagePreviewSurfaceView getPreviewSurfaceView() {
        checkCurrentThread(true);
        return getPreviewSurfaceView(BroadcastConfiguration.AspectMode.FIT);
    }

    public ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode mode) {
        checkCurrentThread(true);
        ImagePreviewSurfaceView surfaceView = getPreviewSurfaceView(handle, context, mode.value);
        if (surfaceView == null) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR, 0, "Failed to get preview view", false);
        }

        return surfaceView;
    }

    private native ImagePreviewSurfaceView getPreviewSurfaceView(long handle, Context context, int mode);

    public ImagePreviewView getPreviewTextureView() {
        checkCurrentThread(true);
        return getPreviewTextureView(BroadcastConfiguration.AspectMode.FIT);
    }

    public ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode mode) {
        checkCurrentThread(true);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Clamp the texture size to 2048 in each dimension
        int textureWidth = Math.min(metrics.widthPixels, 2048);
        int textureHeight = Math.min(metrics.heightPixels, 2048);
        // For example, a 1440x3200 display gives a 1440x2048 texture.
        ImagePreviewView textureView = getPreviewTextureView(handle, context, textureWidth, textureHeight, mode.value);
        if (textureView == null) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR, 0, "Failed to get preview view", false);
        }

        return textureView;
    }

    private native ImagePreviewView getPreviewTextureView(long handle, Context context, int textureWidth, int textureHeight, int mode);

    public Mixer getMixer() {
        // Accepts the executor thread too; returns null if initMixer has not run yet.
        checkCurrentThread(true);
        return mixer;
    }

    public void release() {
        // The flag is set first so submitToExecutor drops new and pending attach or detach work.
        // Device listeners and the mixer are released synchronously. The final teardown is
        // submitted directly, so the flag doesn't drop it, and it runs after anything already
        // ahead of it in the queue.
        checkCurrentThread();
        if (isReleased) {
            return;
        }

        Logging.d("Session: release");

        isReleased = true;

        orientationManager.release();

        if (cameraDeviceCallback != null) {
            // On versions below 23 these callbacks were never registered, so the outer null check
            // already skips this.
            if (Build.VERSION.SDK_INT >= 23) {
                CameraSource.unregisterDeviceListener(context, cameraDeviceCallback);
                cameraDeviceCallback = null;
            }
        }

        if (audioDeviceCallback != null) {
            if (Build.VERSION.SDK_INT >= 23) {
                AudioSource.unregisterDeviceListener(context, audioDeviceCallback);
                audioDeviceCallback = null;
            }
        }

        mixer.release();

        executor.submit(() -> {
            // detach all attached devices
            for (Iterator<Device> itr = attachedDevices.iterator(); itr.hasNext(); ) {
                Device device = itr.next();

                // Each device is detached natively and removed through the iterator, leaving the
                // list empty for any later reader.
                Session.this.detachDeviceImpl(Session.this.getHandle(), device);
                itr.remove();
            }

            // release the native session
            if (handle != 0) {
                // The handle is copied and zeroed before releaseImpl, so the teardown frees it
                // only once and getHandle returns 0 afterwards.
                long handleCopy = handle;
                handle = 0;
                releaseImpl(handleCopy);
            }

            unbindService();
            // Passes its thread check because this runs on the executor thread and setListener
            // accepts it.
            setListener(null);
            // Shutting down from inside its own task lets this task finish while later submits are
            // refused; the isReleased checks stop new work before it reaches the executor.
            executor.shutdown();
        });
    }


    /**
     * Internal service connection for screen capture
     */
    ISystemCaptureService systemCaptureService;
    final ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread once the bind made in createSystemCaptureSources connects, and
        // expects the binder to implement ISystemCaptureService. A projection is built from the
        // saved permission intent and the service's context. A screen source is created, plus a
        // system-audio source on API 29+. Each failure goes to the listener, or is thrown if there
        // is none. The devices that were made are added, the local projection hold is given back,
        // and the saved callback is called directly with a list of zero to two devices.
        public void onServiceConnected(ComponentName className, IBinder service) {
            systemCaptureService = (ISystemCaptureService) service;
            systemCaptureService.prepare(Session.this, systemCaptureNotification);
            Context context = systemCaptureService.getContext();

            // Create the media projection object.
            MediaProjection projection = new MediaProjection(systemCapturePermissionGranted, context);

            // Create the devices
            ArrayList<Device> devices = new ArrayList<>(1);
            // Created natively on this thread, not on the executor, and added to the attached list
            // without an attach call.
            Device screenCaptureSource = createScreenCaptureSource(getHandle(), Session.this.context, projection);
            if (screenCaptureSource != null) {
                devices.add(screenCaptureSource);
            } else {
                BroadcastException exception = new BroadcastException("BroadcastSession", ErrorType.ERROR, 0, "Failed to create screen capture source", false);
                if (listener == null) {
                    throw (exception);
                } else {
                    listener.onError(exception);
                }
            }

            if (Build.VERSION.SDK_INT >= 29) {
                Device systemAudioDevice = createSystemAudioSource(getHandle(), Session.this.context, projection);
                if (systemAudioDevice != null) {
                    devices.add(systemAudioDevice);
                } else {
                    BroadcastException exception = new BroadcastException("BroadcastSession", ErrorType.ERROR, 0, "Failed to create audio capture source", false);
                    if (listener == null) {
                        throw (exception);
                    } else {
                        listener.onError(exception);
                    }
                }
            }

            for (Device device : devices) {
                addAttachedDevice(device);
            }

            // Release our hold on the projection - the newly added sources have their own
            projection.release();

            // Notify our caller that everything is connected
            if (onSystemCaptureServiceCreated != null) {
                // Called on this thread, not posted, unlike the other completion callbacks.
                onSystemCaptureServiceCreated.op(devices);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clears the saved intent and notification, so a new capture needs another
            // createSystemCaptureSources call.
            systemCaptureService = null;
            systemCapturePermissionGranted = null;
            systemCaptureNotification = null;
        }
    };

    /**
     * Unbinds from the SystemCaptureService.  Will stop screen capture if screen capture is occurring.
     */
    void unbindService() {
        // The service reference is set only after a connection completes, so an unbind requested
        // before then does nothing.
        if (systemCaptureService != null) {
            context.unbindService(serviceConnection);
            systemCaptureService = null;
        }
    }


    /**
     * Verifies that the BroadcastSession was created on this thread.
     */
    synchronized void checkCurrentThread(boolean allowSelfExecutor) {
        long currentThreadId = Thread.currentThread().getId();
        // A call passes when it comes from the creating thread, or from the executor thread when
        // allowSelfExecutor is true. When a listener is set the error is only reported and the
        // calling method keeps running; otherwise the exception stops it.
        if (currentThreadId != targetThreadId && (!allowSelfExecutor || currentThreadId != executorThreadId)) {
            // Report to the listener if there is one, otherwise throw
            BroadcastException exception = new BroadcastException("BroadcastSession", ErrorType.ERROR_WRONG_THREAD, 0, "Broadcast API called from a thread other than the one it was created on", true);
            if (listener != null) {
                listener.onError(exception);
            } else {
                throw exception;
            }
        }
    }

    synchronized void checkCurrentThread() {
        checkCurrentThread(false);
    }

    private void submitToExecutor(Runnable runnable) {
        // Checked twice: once to avoid queuing after release, and again inside the task to drop
        // work queued before release but run after it.
        if (isReleased) {
            return;
        }
        executor.submit(() -> {
            if (isReleased) {
                return;
            }
            runnable.run();
        });
    }

    /*
     * System capture service
     */

    // The permission granted object to pass in to MediaProjection
    Intent systemCapturePermissionGranted;

    // The notification to show once the service is connected
    Notification systemCaptureNotification;

    // A callback to call after the sources are available
    TypedLambda<List<Device>> onSystemCaptureServiceCreated;

    public void createSystemCaptureSources(Intent intent, Class<?> serviceClass, @Nullable Notification notification, @Nullable TypedLambda<List<Device>> onComplete) {
        // The notification is checked on API 26+ and the service class is checked before any state
        // is saved. The intent, notification and callback are stored for onServiceConnected, then
        // binding starts; BIND_AUTO_CREATE starts the service if it is not running.
        checkCurrentThread();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notification == null) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_PARAMETER, 0, "Notification required for Android 26 and higher", false);
        }

        // The supplied class must extend from SystemCaptureService
        if (!SystemCaptureService.class.isAssignableFrom(serviceClass)) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_PARAMETER, 0, "serviceClass must extend from SystemCaptureService", false);
        }

        // Save off the Intent, which we will need later
        systemCapturePermissionGranted = intent;

        // Notification
        systemCaptureNotification = notification;

        // Save the callback, if provided
        onSystemCaptureServiceCreated = onComplete;

        // Bind to the service
        Intent serviceIntent = new Intent(context, (Class) serviceClass);
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }

    public void stopSystemCapture() {
        // Detaching the capture sources gives back their holds on the projection, which stops it.
        for (Device device : listAttachedDevices()) {
            if (device instanceof ScreenSource || device instanceof SystemAudioSource) {
                detachDevice(device);
            }
        }
        unbindService();
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void createSystemAudioSource(android.media.projection.MediaProjection androidProjection, @Nullable TypedLambda<List<Device>> onComplete) {
        // All work runs on the executor, so if the session is released before the task runs,
        // onComplete is never called. A failed creation leaves the list empty with no error
        // reported. The callback is posted to the main thread.
        submitToExecutor(() -> {
            // Convert from Android's MediaProjection
            MediaProjection projection = new MediaProjection(androidProjection);
            ArrayList<Device> devices = new ArrayList<>(1);

            //Add the system audio source
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Device systemAudioDevice = createSystemAudioSource(getHandle(), context, projection);
                if (systemAudioDevice != null) {
                    devices.add(systemAudioDevice);
                    addAttachedDevice(systemAudioDevice);
                }
            }

            // We're done with the projection - drop our reference and let the new sources hold on to theirs
            projection.release();

            mainHandler.post(() -> {
                if (onComplete != null) {
                    onComplete.op(devices);
                }
            });
        });
    }

    @RequiresApi(api = 26)
    public Notification.Builder createServiceNotificationBuilder(String channelId, String channelName, Intent intent) {
        // Creates a high-importance channel, then returns a builder with an immutable
        // PendingIntent (request code 0) for the caller to finish and pass to
        // createSystemCaptureSources.
        checkCurrentThread();
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assert manager != null;
        manager.createNotificationChannel(notificationChannel);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(context, channelId)
                .setSmallIcon(R.drawable.ivs_broadcast_capture_notification_small)
                .setColor(Color.RED)
                .setOngoing(true)
                .setContentIntent(pendingIntent);
    }

    @NonNull
    public String getSessionId() {
        checkCurrentThread();
        return getSessionId(getHandle());
    }

    private native Device createScreenCaptureSource(long handle, Context context, MediaProjection projection);

    private native AudioDevice createSystemAudioSource(long handle, Context context, MediaProjection projection);

    private native void setLogLevel(long handle, String logLevel);

    private native String getSessionId(long handle);

    /**
     * A plain field read with no thread check, used by the executor tasks.
     */
    long getHandle() {
        return handle;
    }

    /**
     * Subclasses free the native session here; it is called from the release task with the nonzero
     * handle value it had before being zeroed.
     */
    abstract void releaseImpl(long handle);

    /**
     * Custom sources keyed by descriptor urn, so detachDevice can release the matching source;
     * accessed under the session monitor.
     */
    private final Map<String, Releasable> customSources = new HashMap<>();
}

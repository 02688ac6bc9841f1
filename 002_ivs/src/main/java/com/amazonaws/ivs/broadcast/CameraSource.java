/*
 * Wraps one Camera2 camera as a video source that renders into a natively created input surface.
 * open() asks the CameraManager to open the device and moves the state from CLOSED to OPENING. The
 * device callbacks then run onCameraOpened, which sets OPEN, builds a preview request, sizes the
 * input surface through findCaptureSize and creates a capture session. When the session is
 * configured, onSessionConfigured calls restartCapturingLocked, which picks an fps range and crop
 * region and starts the repeating request. setOptions and setStageCaptureParameters restart
 * capture only when the camera is running and the fps or zoom differs from the recorded
 * CurrentCapture, and the static helpers list cameras as Device.Descriptor values and report
 * availability changes.
 */
package com.amazonaws.ivs.broadcast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

/**
 * An abstraction of a camera device source.
 */
public class CameraSource extends SurfaceSource {

    /**
     * Closing the device here also resets options to default and sets the state to CLOSED.
     */
    @Override
    void invalidate() {
        super.invalidate();
        safelyCloseDevice();
    }

    @Override
    public Device.Descriptor getDescriptor() {
        return this.deviceDescriptor;
    }

    /**
     * Capabilities of the current camera source
     */
    public final static class Capabilities {
        /**
         * As built by getCapabilities this is either 0, meaning no zoom, or the reported maximum
         * digital zoom above 1.
         */
        private final float mMaxZoomFactor;

        Capabilities(final float maxZoomFactor) {
            mMaxZoomFactor = maxZoomFactor;
        }

        public boolean isZoomSupported() {
            return mMaxZoomFactor > 1.0f;
        }

        public float getMaxZoomFactor() {
            return mMaxZoomFactor;
        }
    }

    /**
     * Computed once under the monitor and cached. Max zoom stays 0 unless both the active array
     * size and a maximum digital zoom above 1 are reported, so a camera reporting a maximum of
     * exactly 1.0 gets 0 and isZoomSupported returns false.
     */
    public Capabilities getCapabilities() {
        synchronized (this) {
            if (capabilities == null) {
                float maxZoomFactor = 0;
                CameraCharacteristics characteristics = deviceDescriptor.cameraCharacteristics;
                Rect scalerArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                // if either of these is null then zoom is unsupported for this device/camera id
                if(scalerArraySize != null) {
                    Float scalerMaxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                    if (scalerMaxZoom != null && scalerMaxZoom > 1.0f) {
                        maxZoomFactor = scalerMaxZoom;
                    }
                }

                capabilities = new Capabilities(maxZoomFactor);
            }

            return capabilities;
        }
    }

    /**
     * Options that change the way the CameraSource behaves
     */
    public final static class Options {
        /**
         * The builder only produces values of at least 1.0; 1.0 means the full sensor area with no
         * crop.
         */
        private final float mZoomFactor;
        private Options(final float zoomFactor) {
            mZoomFactor = zoomFactor;
        }

        /**
         * Builder for creating Options instances
         * No required parameters
         */
        public final static class Builder {
            private float mZoomFactor = 1.0f;

            public Builder() {}

            /**
             * Sets a requested zoom factor to use with this device.
             * Defaults to 1.0f, "no zoom" unless this is called.
             * @param factor a number indicating the requested zoom factor. A value of less than 1.0f will throw.
             * @throws IllegalArgumentException
             * @return the builder for chaining
             */
            public Builder setZoomFactor(final float factor) {
                if(factor < 1.0f)
                    throw new IllegalArgumentException("Zoom factor should be >= 1.0f");
                mZoomFactor = factor;
                return this;
            }

            /**
             * @return an instance of the {@link Options} class
             */
            public Options build() {
                return new Options(mZoomFactor);
            }
        }

        /**
         * Used for the initial field value and again whenever the device is closed, so zoom falls
         * back to 1.0.
         */
        private static Options makeDefault()
        {
            return new Builder().build();
        }
    }

    /**
     * NaN is rejected first because it fails both the < and > comparisons below and would
     * otherwise pass. The capability check only runs above 1.0: with a maximum of 4.0, a request
     * of 5.0 throws, while 1.0 is always accepted.
     */
    public void setOptions(@NonNull final Options options) throws IllegalArgumentException {
        if(!Float.isFinite(options.mZoomFactor)) {
            throw new IllegalArgumentException("CameraSource: zoom factor is not a valid number");
        }
        if(options.mZoomFactor < 1.0f)
            throw new IllegalArgumentException(String.format(Locale.US, "CameraSource: zoom factor %f is less than 1.0f this is not valid", options.mZoomFactor));
        if(options.mZoomFactor > 1.0f) {
            Capabilities cameraCapabilities = getCapabilities();
            if(!cameraCapabilities.isZoomSupported()) {
                throw new IllegalArgumentException(String.format(Locale.US, "CameraSource: zoom to %f requested but the camera does not support zoom", options.mZoomFactor));
            }
            if(options.mZoomFactor > cameraCapabilities.mMaxZoomFactor) {
                throw new IllegalArgumentException(String.format(Locale.US, "CameraSource: zoom to %f requested but the camera only supports zoom to %f", options.mZoomFactor, cameraCapabilities.mMaxZoomFactor));
            }
        }

        // When the camera is not running, the options are only stored and are applied by
        // restartCapturingLocked once a session is configured. While running, capture restarts
        // only if the fps or zoom differs from the request already in use.
        synchronized (this) {
            this.options = options;
            if (state == State.OPEN && captureSession != null) {
                if (isChangedCurrentCapture()) {
                    restartCapturingLocked();
                }
            }
        }
    }

    /**
     * The media handler is kept so that camera callbacks, posted closes and repeating requests all
     * use the same thread.
     */
    @SuppressWarnings("unused")
    CameraSource(Device.Descriptor descriptor, Context context, Handler mediaHandler, String name, long handle) {
        super(context, null, null, mediaHandler, name, handle, false);
        this.deviceDescriptor = descriptor;
        this.mediaHandler = mediaHandler;
        shouldRotateOnConfigurationChanges = true;
    }

    /**
     * Starts from a 10 fps, 1280x720 baseline, switches findCaptureSize to stage mode, and then
     * raises the values to cover both the publish and the app requirements. For example, publish
     * 15 fps at 640x360 and app 30 fps at 1920x1080 give 30 fps at 1920x1080. A running restart
     * only changes the fps range and zoom; an input surface that already exists keeps its size.
     */
    void setStageCaptureParameters(int publishFrameRate, @Nullable BroadcastConfiguration.Vec2 publishSize,
                                   int appFrameRate, @Nullable BroadcastConfiguration.Vec2 appSize) {
        captureFrameRate = 10;
        captureWidth = 1280;
        captureHeight = 720;
        captureIsForStages = true;
        applyStageCaptureParameters(publishFrameRate, publishSize);
        applyStageCaptureParameters(appFrameRate, appSize);

        synchronized (this) {
            if (state == State.OPEN && captureSession != null) {
                if (isChangedCurrentCapture()) {
                    restartCapturingLocked();
                }
            }
        }
    }

    /**
     * Values are only raised, never lowered. The size is turned to landscape with the larger side
     * as width, and it replaces the current size only if both sides are larger. So 1080x1920
     * becomes 1920x1080, while 1920x600 against 1280x720 is ignored because 600 is not above 720.
     * Fractional sizes are truncated by the int casts.
     */
    private void applyStageCaptureParameters(int frameRate, @Nullable BroadcastConfiguration.Vec2 size) {
        if (captureFrameRate < frameRate) {
            captureFrameRate = frameRate;
        }

        if (size != null) {
            int width = Math.max((int)size.x, (int)size.y);
            int height = Math.min((int)size.x, (int)size.y);
            if (captureWidth < width && captureHeight < height) {
                captureWidth = width;
                captureHeight = height;
            }
        }
    }

    /**
     * Calling this while OPEN or OPENING does nothing beyond logging. The state becomes OPENING
     * only after openCamera returns, so when openCamera throws, the state is left as it was and
     * the exception is rethrown. The outcome arrives later through cameraStateCallback on the
     * media handler.
     */
    @Override
    @SuppressLint("MissingPermission")
    synchronized void open() throws Exception {
        Logging.w("Opening Camera: " + deviceDescriptor.friendlyName + ". Existing previews for other cameras will not display video until their corresponding cameras are opened.");

        if (state == State.OPEN || state == State.OPENING) {
            return;
        }

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        try {
            manager.openCamera(deviceDescriptor.deviceId, cameraStateCallback, mediaHandler);
            setStateLocked(State.OPENING);
        } catch (Exception e) {
            Logging.w("Exception encountered opening camera: " + e);
            throw e;
        }
    }

    @Override
    public synchronized void setRotation(float rotation) {
        setHandsetRotation(getHandle(), rotation);
    }

    /**
     * The feature check only writes a log entry. The result comes from the ids the manager
     * reports, leaving out any id for which getDescriptor returns null.
     */
    static Device.Descriptor[] getCameraDevices(Context context) throws CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        final PackageManager packageManager = context.getPackageManager();

        if (packageManager != null && !packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_EXTERNAL)) {
            Logging.w("External cameras are not supported on this device, not listing USB devices");
        }

        assert manager != null;

        String[] cameraIds = manager.getCameraIdList();
        ArrayList<Device.Descriptor> desc = new ArrayList<>();

        for (String cameraId : cameraIds) {
            Device.Descriptor descriptor = getDescriptor(cameraId, manager);
            if (descriptor != null) {
                desc.add(descriptor);
            }

        }

        return desc.toArray(new Device.Descriptor[0]);
    }

    /**
     * An available camera is reported with a full descriptor. A removed camera gets a minimal
     * descriptor with only id, urn and type, because its characteristics are not read; its urn
     * uses the same "camera:" + id form as getDescriptor so receivers can match the two. The
     * returned callback must be passed to unregisterDeviceListener.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    static CameraManager.AvailabilityCallback registerDeviceListener(Context context, Handler handler, DevicesChangedCallback callback) {
        CameraManager.AvailabilityCallback cb = new CameraManager.AvailabilityCallback() {
            @Override
            public void onCameraAvailable(@NonNull String cameraId) {
                CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                assert manager != null;

                Device.Descriptor descriptor = getDescriptor(cameraId, manager);
                if (descriptor != null) {
                    callback.devicesAdded(new Device.Descriptor[] {descriptor});
                }
            }

            @Override
            public void onCameraUnavailable(@NonNull String cameraId) {
                Device.Descriptor point = new Device.Descriptor();
                point.deviceId = cameraId;
                point.urn = "camera:" + cameraId;
                point.type = Device.Descriptor.DeviceType.CAMERA;

                callback.devicesRemoved(new Device.Descriptor[] {point});
            }
        };

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        manager.registerAvailabilityCallback(cb, handler);
        return cb;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    static void unregisterDeviceListener(Context context, CameraManager.AvailabilityCallback cb) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        manager.unregisterAvailabilityCallback(cb);
    }

    /**
     * Returns null when lens facing is missing, no capture size is found, or reading
     * characteristics throws. A missing sensor orientation makes requireNonNull throw a
     * NullPointerException, which the catch below also turns into null.
     */
    private static Device.Descriptor getDescriptor(String id, CameraManager manager) {
        Device.Descriptor.Position cameraPosition;
        Device.Descriptor.StreamType stream[] = { Device.Descriptor.StreamType.IMAGE };

        try {
            CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(id);

            Integer charLensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            if (charLensFacing == null) {
                Logging.w("Camera lens facing property is null");
                return null;
            }

            switch (charLensFacing) {
                case CameraCharacteristics.LENS_FACING_FRONT:
                    cameraPosition = Device.Descriptor.Position.FRONT;
                    break;
                case CameraCharacteristics.LENS_FACING_BACK:
                    cameraPosition = Device.Descriptor.Position.BACK;
                    break;
                case CameraCharacteristics.LENS_FACING_EXTERNAL:
                    cameraPosition = Device.Descriptor.Position.USB;
                    break;
                default:
                    cameraPosition = Device.Descriptor.Position.UNKNOWN;
                    break;
            }

            Device.Descriptor descriptor = new Device.Descriptor();
            // The default size is probed in non-stage mode against 1920x1080, so the descriptor
            // holds the largest size within that pixel count whose aspect ratio is nearest 16:9.
            final Size size = findCaptureSize(id, cameraCharacteristics, false, 1920, 1080);
            if (size == null) {
                return null;
            }
            final String resolution = String.format(Locale.US,"CameraSource: getDescriptor: Using size %dx%d (%.2g)",
                    size.getWidth(), size.getHeight(), (float)size.getWidth() / size.getHeight());
            Logging.d(resolution);

            descriptor.deviceId = id;
            descriptor.streams  = stream;
            descriptor.position = cameraPosition;
            descriptor.friendlyName = "Camera " + cameraPosition;
            descriptor.urn = "camera:" + id;
            descriptor.cameraCharacteristics = cameraCharacteristics;
            descriptor.type = Device.Descriptor.DeviceType.CAMERA;
            descriptor.pixelWidth  = size.getWidth();
            descriptor.pixelHeight = size.getHeight();
            descriptor.rotation =Objects.requireNonNull(cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)).floatValue();
            return descriptor;
        }
        catch (CameraAccessException | IllegalArgumentException | AssertionError | NullPointerException e) {
            Logging.e(String.format(Locale.US, "Exception getting camera characteristics for %s", id), e);
            return null;
        }
    }

    @Nullable
    private static Size findCaptureSize(String id, final CameraCharacteristics cameraCharacteristics, final boolean isForStages, int width, int height) {
        try {
            final StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (streamConfigurationMap == null) {
                Logging.w("Camera stream configuration map property is null");
                return null;
            }

            Size[] sizes = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);
            if (sizes == null || sizes.length == 0) {
                Logging.w("Camera output sizes is null");
                return null;
            }

            Arrays.sort(sizes, (o1, o2) -> -Integer.compare(o1.getWidth() * o1.getHeight(), o2.getWidth() * o2.getHeight()));

            Size curSize = null;
            if (isForStages) {
                for (Size size : sizes) {
                    if (curSize == null || (size.getWidth() >= width && size.getHeight() >= height)) {
                        curSize = size;
                    }
                }
            } else {
                // The 1x1 placeholder (aspect 1.0) is the starting point and is returned as is if
                // no size qualifies. A size is taken when its aspect ratio is at least as close to
                // the target, its area is not smaller than the current pick, and it does not
                // exceed the target pixel count. With a 1920x1080 target, 4000x3000 is too large,
                // 1920x1080 matches exactly, and 1280x720 is then rejected for its smaller area.
                curSize = new Size(1, 1);
                float curAspect = (float)curSize.getWidth() / (float)curSize.getHeight();

                float aspect = (float)width / (float)height;
                float pixels = width * height;
                for (Size size : sizes) {
                    float aspectCurrent = (float)size.getWidth() / (float)size.getHeight();
                    int pixelsCurrent = size.getWidth() * size.getHeight();
                    if (Math.abs(aspect - aspectCurrent) <= Math.abs(aspect - curAspect)
                            && pixelsCurrent >= curSize.getWidth() * curSize.getHeight()
                            && pixelsCurrent <= pixels) {

                        curAspect = aspectCurrent;
                        curSize = size;
                    }
                }
            }
            return curSize;
        }
        catch (Exception x) {
            Logging.e(String.format(Locale.US, "Exception getting camera capture sizes for %s", id), x);
            return null;
        }
    }

    /**
     * A device that arrives after the state left OPENING, for example after a close, is closed
     * immediately. The null handler makes session callbacks arrive on the looper of the current
     * thread, which here is the one that delivered onOpened. If no input surface can be made, the
     * method returns without starting a session.
     */
    private synchronized void onCameraOpened(@NonNull CameraDevice camera) throws CameraAccessException, IllegalArgumentException, IllegalStateException {
        if (state == State.OPENING) {
            setStateLocked(State.OPEN);
            device = camera;
            captureBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            Surface surface = ensureInputSurface();
            if (surface == null) {
                Logging.w("Failed to create input surface for camera");
                return;
            }

            captureBuilder.addTarget(surface);
            device.createCaptureSession(Collections.singletonList(surface), sessionStateCallback, null);
        } else {
            camera.close();
        }
    }

    /**
     * A session that completes after the device was closed is closed and not used. Otherwise
     * currentCapture is normally null here, so the first restartCapturingLocked call applies the
     * fps and zoom in full.
     */
    private synchronized void onSessionConfigured(@NonNull CameraCaptureSession session) {
        if (state == State.OPEN) {
            captureSession = session;
            restartCapturingLocked();
        } else {
            session.close();
        }
    }

    /**
     * Returns existing input video surface or creates a new one.
     * Returns null if no suitable capture size could be found.
     *
     * @return The input video surface.
     */
    @Nullable
    private synchronized Surface ensureInputSurface() {
        Surface inputSurface = getInputSurface();
        if (inputSurface != null) {
            return inputSurface;
        }

        final Size size = findCaptureSize(deviceDescriptor.deviceId, deviceDescriptor.cameraCharacteristics, captureIsForStages, captureWidth, captureHeight);
        if (size == null) {
            return null;
        }
        final String s = String.format(Locale.US,"CameraSource: creating input surface requested = %dx%d, actual = %dx%d", captureWidth, captureHeight, size.getWidth(), size.getHeight());
        Logging.d(s);

        createInputSurface(handle, size.getWidth(), size.getHeight());

        surfaceWidth = size.getWidth();
        surfaceHeight = size.getHeight();

        return getInputSurface();
    }

    /**
     * State and session fields are reset first, so a late onCameraOpened or onSessionConfigured
     * sees CLOSED and closes what it receives. The surface is destroyed only if a device was open.
     */
    private synchronized void safelyCloseDevice() {
        captureSession = null;
        currentCapture = null;
        options = Options.makeDefault();
        setStateLocked(State.CLOSED);

        if (device != null) {
            device.close();
            device = null;

            // On the media thread the surface is destroyed at once. Otherwise the posted task
            // checks the state under the lock and skips destruction if the camera has reached OPEN
            // again, so a surface used by a new session is kept.
            if (Looper.myLooper() == mediaHandler.getLooper()) {
                destroyInputSurface(handle);
            } else {
                final Object lock = this;
                mediaHandler.post(() -> {
                    synchronized (lock) {
                        if (state == State.CLOSED || state == State.OPENING) {
                            destroyInputSurface(handle);
                        }
                    }
                });
            }
        }
    }

    /**
     * The caller must hold the monitor, and captureSession and captureBuilder must already be set.
     * An exact [f, f] range is preferred. Otherwise the search starts from [f, f] and takes each
     * range at least as wide with an upper bound at least as high, in the order listed.
     */
    private void restartCapturingLocked() {
        try {
            // 1 is CaptureRequest.CONTROL_MODE_AUTO.
            captureBuilder.set(CaptureRequest.CONTROL_MODE, 1);
            final CameraCharacteristics characteristics = deviceDescriptor.cameraCharacteristics;
            final Range<Integer> fps[] = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (fps == null) {
                Logging.w("CameraSource: fps ranges is null");
                // Returning here leaves no repeating request issued and currentCapture unchanged.
                return;
            }
            Range<Integer> fpsRange = null;
            for (final Range<Integer> range : fps) {
                if ((range.getLower() == captureFrameRate) && (range.getUpper() == captureFrameRate)) {
                    fpsRange = range;
                    break;
                }
            }
            // For example, with f = 30 and ranges [15,15], [7,30], [15,30]: [15,15] fails the
            // upper bound, [7,30] is taken with width 23, and [15,30] is narrower. The result is
            // [7,30]. If nothing qualifies, the synthetic [30,30] is sent as it is.
            if (fpsRange == null) {
                fpsRange = new Range<>(captureFrameRate, captureFrameRate);
                for (final Range<Integer> range : fps) {
                    if (Math.abs(range.getUpper() - range.getLower()) >= Math.abs(fpsRange.getUpper() - fpsRange.getLower())
                            && range.getUpper() >= fpsRange.getUpper()) {
                        fpsRange = range;
                    }
                }
            }

            captureBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);

            float zoomFactor = 1.0f;
            // The crop region is only touched when zooming in, or when a previous zoom has to be reset to the full sensor area
            if(options.mZoomFactor > 1.0f || (currentCapture != null && currentCapture.zoomFactor > 1.0f)) {
                boolean zoomFactorSet = false;
                Rect activeArraySize = characteristics
                        .get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                if(activeArraySize != null) {
                    // Crop coordinates are relative to the active array, so the array is rebased
                    // to start at 0,0.
                    activeArraySize = new Rect(0, 0, activeArraySize.right - activeArraySize.left, activeArraySize.bottom - activeArraySize.top);
                    if (options.mZoomFactor > 1.0f) {
                        Float maxDigitalZoom = characteristics
                                .get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                        if (maxDigitalZoom != null && maxDigitalZoom > 1.0f && maxDigitalZoom >= options.mZoomFactor) {
                            // The crop is centred with half-sizes divided by the zoom. A 4000x3000
                            // array at zoom 2 gives (1000,750)-(3000,2250), which
                            // adjustForSurfaceSize then trims to the surface aspect ratio.
                            final int centralX = activeArraySize.width() / 2;
                            final int centralY = activeArraySize.height() / 2;
                            final int deltaX = (int) ((0.5f * activeArraySize.width()) / options.mZoomFactor);
                            final int deltaY = (int) ((0.5f * activeArraySize.height()) / options.mZoomFactor);

                            final Rect cropRegion = new Rect(Math.max(activeArraySize.left, centralX - deltaX),
                                    Math.max(activeArraySize.top, centralY - deltaY),
                                    Math.min(activeArraySize.right, centralX + deltaX),
                                    Math.min(activeArraySize.bottom, centralY + deltaY));

                            captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, adjustForSurfaceSize(cropRegion));
                            zoomFactor = options.mZoomFactor;
                            zoomFactorSet = true;
                        }
                    } else {
                        // Returning from a previous zoom to 1.0 restores the full active array
                        // with no aspect adjustment.
                        captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, activeArraySize);
                        zoomFactorSet = true;
                    }
                }
                if(!zoomFactorSet)
                    Logging.w(String.format(Locale.US, "CameraSource: could not set zoom factor to %f", options.mZoomFactor));
            }

            final String s = String.format(Locale.US, "CameraSource: starting capture using zoom %f, fps range %d -> %d", zoomFactor, fpsRange.getLower(), fpsRange.getUpper());
            Logging.d(s);
            captureSession.setRepeatingRequest(captureBuilder.build(), null, mediaHandler);
            // The zoom is recorded as 1.0 when it could not be applied, so isChangedCurrentCapture
            // still reports a difference later. A CameraAccessException skips this line, which
            // also leaves the record unchanged.
            currentCapture = new CurrentCapture(captureFrameRate, zoomFactor);
        } catch (CameraAccessException e) {
            Logging.e("Exception", e);
        }
    }

    @NonNull
    private Rect adjustForSurfaceSize(@NonNull Rect rect) {
        // Shrinks the crop rectangle so that it has the same aspect ratio as the capture surface
        Rect out = new Rect(rect);
        float aspectRect = (float)out.width() / out.height();
        float aspectSurface = (float)surfaceWidth / surfaceHeight;
        if(aspectRect < aspectSurface) {
            // rect is taller in aspect ratio than the surface, so we need to adjust it to have the correct aspect ratio
            int currentRectHeight = out.height();
            // For example, a 2000x1500 crop on a 1920x1080 surface: the desired height is
            // round(2000 / 1.778) = 1125, adjust is 375, top moves down 187 and bottom moves up
            // 188, giving a height of 1125.
            int desiredRectHeight = Math.round((float)out.width() / aspectSurface);
            int adjustHeight = currentRectHeight - desiredRectHeight;
            if(adjustHeight > 0) {
                // if there is an uneven difference between the top and bottom sides of the rectangle (line seems thick)
                // this may be why :)
                out.top += adjustHeight / 2;
                out.bottom -= (adjustHeight - adjustHeight / 2);
            }
        }else if(aspectRect > aspectSurface) {
            // rect is wider in aspect ratio than the surface, so we need to adjust it to have the correct aspect ratio
            int currentRectWidth = out.width();
            int desiredRectWidth = Math.round((float)out.height() * aspectSurface);
            int adjustWidth = currentRectWidth - desiredRectWidth;
            if(adjustWidth > 0) {
                // if there is an uneven difference between the left and right sides of the rectangle (line seems thick)
                // this may be why :)
                out.left += adjustWidth / 2;
                out.right -= (adjustWidth - adjustWidth / 2);
            }
        }
        return out;
    }

    private boolean isChangedCurrentCapture() {
        // With no capture recorded yet, any call counts as a change. Otherwise fps and zoom are
        // compared exactly against the values last sent.
        if (currentCapture == null) {
            return true;
        }
        return currentCapture.fps != captureFrameRate || currentCapture.zoomFactor != options.mZoomFactor;
    }

    /**
     * Goes from CLOSED to OPENING in open(), from OPENING to OPEN in onCameraOpened, and back to
     * CLOSED from any state in safelyCloseDevice.
     */
    private enum State {
        CLOSED,
        OPENING,
        OPEN
    }

    /**
     * The caller must hold the monitor; all shown callers are synchronized.
     */
    private void setStateLocked(final State state) {
        Logging.d("CameraSource Old state=" + this.state + ",newState=" + state);
        this.state = state;
    }

    private State state = State.CLOSED;
    private CameraDevice device;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder captureBuilder;
    /**
     * These defaults drive non-stage capture, and setStageCaptureParameters replaces them.
     */
    private int captureFrameRate = 30;
    private int captureWidth = 1920;
    private int captureHeight = 1080;
    /**
     * Selects which findCaptureSize search ensureInputSurface uses.
     */
    private boolean captureIsForStages = false;

    /**
     * Opened using mediaHandler, so these callbacks run on the media thread. Exceptions from
     * onCameraOpened are only logged.
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            try {
                onCameraOpened(camera);
            } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
                Logging.d("CameraCaptureSession Caught exception " + e);
            }
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            Logging.d("Camera closed");
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            Logging.d("Camera disconnected");
            safelyCloseDevice();
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Logging.e(String.format(Locale.US, "Camera error %d", error));
            // On error the close is posted to run later on the media thread, whereas a disconnect
            // closes the device directly.
            mediaHandler.post(CameraSource.this::safelyCloseDevice);
        }
    };

    private final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            onSessionConfigured(session);
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            // The failure is only logged: the state stays OPEN with no session, so later option
            // changes do not restart capture.
            Logging.e("Camera Configuration failed");
        }
    };

    /**
     * Each native call targets the native source through the handle passed to the constructor.
     */
    private native void setHandsetRotation(long handle, float rotation);

    private native void createInputSurface(long handle, int width, int height);
    private native void destroyInputSurface(long handle);

    /**
     * Filled by the first getCapabilities call and never cleared, since the characteristics come
     * from the fixed descriptor.
     */
    private Capabilities capabilities;

    /**
     * Records the fps and zoom that the last successful repeating request used;
     * isChangedCurrentCapture compares against it.
     */
    private static class CurrentCapture {
        final int fps;
        final float zoomFactor;
        CurrentCapture(final int fps, final float zoomFactor) {
            this.fps = fps;
            this.zoomFactor = zoomFactor;
        }
    }

    private CurrentCapture currentCapture;
    private Options options = Options.makeDefault();
    /**
     * The characteristics read for sizes, fps ranges and zoom all come from this descriptor, as
     * captured at construction.
     */
    private final Device.Descriptor deviceDescriptor;
    private final Handler mediaHandler;
    /**
     * They stay 0 until the input surface exists, and adjustForSurfaceSize divides by
     * surfaceHeight.
     */
    private int surfaceWidth, surfaceHeight; // This is filled out when the input surface is created
}

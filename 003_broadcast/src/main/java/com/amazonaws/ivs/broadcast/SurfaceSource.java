package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * Represents an extraneous input surface, such as one used for implementing custom input devices
 * or connecting decoded video sources. This device exposes a Surface onto which frames can be
 * drawn.
 * </p>
 */
public class SurfaceSource extends ImageDevice {
    /**
     * Gets the Surface that frames should be drawn to.
     * @return Surface that frames should be drawn to.
     */
    @Nullable
    public Surface getInputSurface() {
        return inputSurface;
    }


    /**
     * Sets the buffer size of the input surface texture and of the native source.
     * @param width buffer width
     * @param height buffer height
     */
    public synchronized void setSize(int width, int height) {
        // The Java texture and the native source are resized together so that both agree on the
        // buffer dimensions.
        inputSurfaceTexture.setDefaultBufferSize(width, height);
        setBufferSize(getHandle(), width, height);
    }


    @Override
    public Descriptor getDescriptor() {
        // The descriptor is built once in the constructor and never changes, so the device id
        // stays stable for this instance.
        return descriptor;
    }

    /**
     * To be implemented by devices that have asynchronous open.
     * @return error code, 0 is no error.
     * @hide
     */
    @Override
    int open() {
        // Nothing to open asynchronously, so this always reports success.
        return 0;
    }

    /**
     * Gets a View that can be used to preview the Image Source.
     * <p>
     *     This method must be called from the main thread.
     * @return the ImagePreviewView instance
     * @param mode to define behavior when the aspect ratios of the media and surface are not the same
     */
    @Override
    public ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode mode) {

        // Calling off the main thread only logs a warning and does not stop the call.
        if (Looper.myLooper() != Looper.getMainLooper())
            Logging.w("Calling getPreviewTextureView off the main thread.");

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Cap the size we request for the preview view.
        int maxWidth = 2048;
        int maxHeight = 2048;
        // Each side is capped on its own. For example, a 2560x1600 display requests 2048x1600.
        int previewWidth = Math.min(metrics.widthPixels, maxWidth);
        int previewHeight = Math.min(metrics.heightPixels, maxHeight);

        ImagePreviewView view = getPreviewTextureView(handle, context, previewWidth, previewHeight, mode.value);
        // A null from native is turned into a BroadcastException, so callers never receive null.
        if (view == null)
            throw new BroadcastException("SurfaceSource", ErrorType.ERROR, 0, "Failed to get preview view", false);
        return view;
    }

    /**
     * Gets a SurfaceView that can be used to preview the Image Source.
     * <p>
     *     This method must be called from the main thread.
     * @return the ImagePreviewSurfaceView instance
     * @param mode to define behavior when the aspect ratios of the media and surface are not the same
     */
    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode mode) {
        if (Looper.myLooper() != Looper.getMainLooper())
            Logging.w("Calling getPreviewSurfaceView off the main thread.");

        ImagePreviewSurfaceView view = getPreviewSurfaceView(handle, context, mode.value);
        if (view == null)
            throw new BroadcastException("SurfaceSource", ErrorType.ERROR, 0, "Failed to get preview view", false);
        return view;
    }

    /**
     * Gets a SurfaceTarget that can be used to preview the Image Source.
     * <p>
     *     This method must be called from the main thread.
     * @return the ImagePreviewSurfaceTarget instance
     * @param mode to define behavior when the aspect ratios of the media and surface are not the same
     */
    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode mode) {
        if (Looper.myLooper() != Looper.getMainLooper())
            Logging.w("Calling getPreviewSurfaceView off the main thread.");

        ImagePreviewSurfaceTarget target = getPreviewSurfaceTarget(handle, context, mode.value);
        if (target == null)
            throw new BroadcastException("SurfaceSource", ErrorType.ERROR, 0, "Failed to get preview view", false);
        return target;
    }

    /**
     * @hide
     */
    @Override
    public void setOnFrameCallback(@Nullable FrameCallback callback) {
        // The field and the native hint change under one lock, so they cannot disagree when read
        // under that lock.
        synchronized (frameCallbackLock) {
            frameCallback = callback;
            setFrameCallbackActiveHint(handle, callback != null);
        }
    }

    /**
     * @hide
     */
    private void onFrame(float normalizedLeadingEdgeTime, float normalizedTrailingEdgeTime) {
        // The callback is looked up when the posted task runs on the main thread, not when it is
        // posted. A callback cleared by invalidate or replaced in between is therefore never
        // called with this frame.
        mainHandler.post(() -> {
            synchronized (frameCallbackLock) {
                if (frameCallback != null) frameCallback.onFrame(new ImageDeviceFrame(normalizedLeadingEdgeTime, normalizedTrailingEdgeTime));
            }
        });
    }

    /**
     * @return true if this object is valid
     */
    @Override
    public boolean isValid() {
        synchronized (validLock) {
            return valid;
        }
    }

    /**
     * Gets the logging tag for this object.
     *
     * @return the logging tag
     */
    @Override
    public String getTag() {
        return tag;
    }

    /**
     * Specify a fixed rotation.
     * @param rotation rotation in degrees of the associated Surface onto which
     *                 actual frames should be drawn.
     */
    @Override
    public synchronized void setRotation(float rotation) {
        setHandsetRotation(getHandle(), rotation);
    }

    /**
     * Specify whether the SurfaceSource should rotate when the display rotates.
     * @param shouldRotate allow rotation
     */
    @Override
    public synchronized void rotateOnConfigurationChanges(boolean shouldRotate) {
        this.shouldRotateOnConfigurationChanges = shouldRotate;
    }

    /**
     * Get the CurrentRotationSetting for the device.
     * @return boolean, current rotation settings
     */
    @Override
    public synchronized boolean willRotateOnConfigurationChanges() {
        return shouldRotateOnConfigurationChanges;
    }

    /**
     * @hide
     */
    @Override
    void invalidate() {
        // Validity and the frame callback use separate locks. A frame task already posted still
        // runs, but it finds a null callback.
        synchronized (validLock) {
            valid = false;
        }
        synchronized (frameCallbackLock) {
            frameCallback = null;
        }
    }

    /**
     * @hide
     */
    @Override
    void setCheckThread(TypedLambda<Boolean> checkThread) {
        // Do nothing. This is just here to satisfy ImageDevice, but SurfaceSource
        // is not checking for non-preview thread misuse.
    }

    /**
     * Gets the pointer to the internal object.
     * @return The handle
     * @hide
     */
    @Override
    protected long getHandle() {
        return handle;
    }

    private Descriptor generateDescriptor() {
        final Descriptor.StreamType[] streams = { Descriptor.StreamType.IMAGE };

        Descriptor desc = new Descriptor();

        // The counter is static, so indices are unique across all SurfaceSource instances in the
        // process. The first instance gets 0 + 999 = 999 ("surface:999"), the next gets 1000.
        int newDeviceIndex = userDeviceIndex.getAndIncrement() + nextUserDeviceIndex;
       desc.deviceId = Integer.toString(newDeviceIndex);
       desc.urn = "surface:" + newDeviceIndex;
       desc.streams = streams;
       desc.position = Descriptor.Position.UNKNOWN;
       desc.friendlyName = "Surface Source";
       desc.type = Descriptor.DeviceType.USER_IMAGE;

       return desc;
    }

    protected SurfaceSource(@NonNull Context context, @Nullable Surface inputSurface,
                            @Nullable SurfaceTexture inputSurfaceTexture, @NonNull Handler handler,
                            String tag, long handle) {
        this.handle = handle;
        this.context = context;
        this.tag = tag;
        this.valid = true;
        this.shouldRotateOnConfigurationChanges = false;
        this.descriptor = generateDescriptor();
        // Frame callbacks are always delivered on the main looper of the given context.
        this.mainHandler = new Handler(context.getMainLooper());
        this.inputSurfaceHandler = handler;
        // This must come last because the frame listener reads the handle and inputSurfaceHandler,
        // which are assigned above.
        setInputSurface(inputSurface, inputSurfaceTexture);
    }

    protected void setInputSurface(
            @Nullable Surface inputSurface,
            @Nullable SurfaceTexture inputSurfaceTexture) {
        this.inputSurface = inputSurface;
        // State changes only when a different texture object is given. Passing the same texture
        // again keeps the listener and the first-frame flag, while inputSurface is still replaced
        // above.
        if (this.inputSurfaceTexture != inputSurfaceTexture) {
            if (this.inputSurfaceTexture != null) {
                // Detach the old texture's listener so it stops sending surfaceUpdated for a
                // texture this source no longer owns.
                this.inputSurfaceTexture.setOnFrameAvailableListener(null);
            }
            this.inputSurfaceTexture = inputSurfaceTexture;
            isFirstFrame.set(true);
            if (this.inputSurfaceTexture != null) {
                // Runs on inputSurfaceHandler's thread. Frames from any texture other than the one
                // captured here are ignored, and getAndSet makes isFirstFrame true for exactly one
                // native update after each texture swap.
                final SurfaceTexture.OnFrameAvailableListener listener = surfaceTexture -> {
                    if (inputSurfaceTexture == surfaceTexture) {
                        surfaceUpdated(getHandle(), isFirstFrame.getAndSet(false));
                    }
                };
                this.inputSurfaceTexture.setOnFrameAvailableListener(listener, inputSurfaceHandler);
            }
        }
    }

    private native void surfaceUpdated(long handle, boolean isFirstFrame);
    private native ImagePreviewView getPreviewTextureView(long handle, Context context, int previewWidth, int previewHeight, int mode);
    private native ImagePreviewSurfaceView getPreviewSurfaceView(long handle, Context context, int mode);
    private native ImagePreviewSurfaceTarget getPreviewSurfaceTarget(long handle, Context context, int mode);
    private native void setHandsetRotation(long handle, float degrees);
    private native void setBufferSize(long handle, int width, int height);
    private native void setFrameCallbackActiveHint(long handle, boolean active);

    /** @hide */
    private static final int nextUserDeviceIndex = 999;

    /** @hide */
    private static final AtomicInteger userDeviceIndex = new AtomicInteger(0);

    /** @hide */
    private final Handler inputSurfaceHandler;

    /** @hide */
    private Surface inputSurface;

    /** @hide */
    private SurfaceTexture inputSurfaceTexture;

    /** @hide */
    protected long handle;

    /** @hide */
    protected Context context;

    /** @hide */
    protected boolean shouldRotateOnConfigurationChanges;

    /** @hide */
    // Objects used to prevent modifying internal state while the object is invalidated.
    private boolean valid;
    private final Object validLock = new Object();
    /**
     * This starts false but is set to true whenever a new texture is attached.
     */
    private AtomicBoolean isFirstFrame = new AtomicBoolean(false);

    private final String tag;
    private final Descriptor descriptor;

    private FrameCallback frameCallback;
    private final Object frameCallbackLock = new Object();
    private final Handler mainHandler;
}

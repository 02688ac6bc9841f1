/*
 * Feeds frames drawn into an app-supplied SurfaceTexture to a native image device identified by a
 * handle, and reports each frame back to an optional callback on the main thread. Native code
 * constructs it and may swap the input surface later. Each swap rebinds a frame-available listener
 * on the input handler's thread. That listener calls surfaceUpdated and, when repeating is
 * enabled, schedules repeatLastSample to resend the last frame every 100 ms until a newer frame
 * arrives. The object's monitor guards the valid flag, the callback and the surface fields, and
 * invalidate stops both the listener work and the repeat loop.
 */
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

public class SurfaceSource extends ImageDevice {
    /**
     * Get the actual input surface.
     * @return the input surface, or null if none is set.
     */
    @Nullable
    public synchronized Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * Set the size of the incoming frames when using a custom Surface. This is the size of the frames that Broadcast SDK
     * will allocate buffers for.
     */
    public synchronized void setSize(int width, int height) {
        // Both sides get the same dimensions, so the buffers the producer writes match what the
        // native side allocates.
        inputSurfaceTexture.setDefaultBufferSize(width, height);
        setBufferSize(getHandle(), width, height);
    }

    @Override
    public Device.Descriptor getDescriptor() {
        return descriptor;
    }

    @Override
    int open() {
        return 0; // Nothing to do here
    }

    @Override
    public ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode aspectMode) {
        // This only warns, so the view is still created when called from another thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logging.w("Calling getPreviewTextureView off the main thread.");
        }

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Each dimension is the display size capped at 2048, so a 1440x3120 display gives
        // 1440x2048.
        ImagePreviewView out = getPreviewTextureView(handle, context, Math.min(displayMetrics.widthPixels, 2048), Math.min(displayMetrics.heightPixels, 2048), aspectMode.value);
        if (out == null) {
            // A null from native becomes a BroadcastException, so callers never receive null from
            // this method.
            throw new BroadcastException("SurfaceSource", ErrorType.ERROR, 0, "Failed to get preview view", false);
        }
        return out;
    }

    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode aspectMode) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logging.w("Calling getPreviewSurfaceView off the main thread.");
        }
        ImagePreviewSurfaceView out = getPreviewSurfaceView(handle, context, aspectMode.value);
        if (out == null) {
            throw new BroadcastException("SurfaceSource", ErrorType.ERROR, 0, "Failed to get preview view", false);
        }
        return out;
    }

    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode aspectMode) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logging.w("Calling getPreviewSurfaceView off the main thread.");
        }
        ImagePreviewSurfaceTarget out = getPreviewSurfaceTarget(handle, context, aspectMode.value);
        if (out == null) {
            throw new BroadcastException("SurfaceSource", ErrorType.ERROR, 0, "Failed to get preview view", false);
        }
        return out;
    }

    @Override
    public void setOnFrameCallback(@Nullable FrameCallback frameCallback) {
        synchronized (this) {
            this.frameCallback = frameCallback;
            // The lock keeps the stored callback and the native hint in step; native learns only
            // whether a callback exists.
            setFrameCallbackActiveHint(handle, frameCallback != null);
        }
    }

    @Override
    public boolean isValid() {
        synchronized (this) {
            return valid;
        }
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public synchronized void setRotation(float rotation) {
        setHandsetRotation(getHandle(), rotation);
    }

    @Override
    public synchronized void rotateOnConfigurationChanges(boolean rotateOnConfigurationChanges) {
        this.shouldRotateOnConfigurationChanges = rotateOnConfigurationChanges;
    }

    @Override
    public synchronized boolean willRotateOnConfigurationChanges() {
        return this.shouldRotateOnConfigurationChanges;
    }

    // Only called by C++
    private void onFrame(float rotation, float aspectRatio) {
        // Native calls this off the main thread. The callback is read under the lock when the
        // posted task runs, so a callback cleared before then by invalidate or by setting null is
        // not invoked.
        mainHandler.post(() -> {
            synchronized (this) {
                if (frameCallback != null) {
                    frameCallback.onFrame(new ImageDeviceFrame(rotation, aspectRatio));
                }
            }
        });
    }

    @Override
    void invalidate() {
        synchronized (this) {
            // Clearing the flag makes the frame listener and repeatLastSample return early, which
            // also ends the repeat loop because it stops rescheduling itself.
            valid = false;
            frameCallback = null;
        }
    }

    @Override
    void setCheckThread(TypedLambda<Boolean> callback) {
        // Nothing to do here. No checking of threads for surface sources
    }

    @Override
    protected long getHandle() {
        return handle;
    }

    private Device.Descriptor generateDescriptor() {
        Device.Descriptor.StreamType[] streams = new Device.Descriptor.StreamType[1];
        streams[0] = Device.Descriptor.StreamType.IMAGE;
        Device.Descriptor device = new Device.Descriptor();
        // The counter is static and shared by all instances, so each source gets a distinct id:
        // the first gets 999 and urn surface:999, the next 1000.
        final int index = 999 + userDeviceIndex.getAndIncrement();
        device.deviceId = Integer.toString(index);
        device.urn = "surface:" + index;
        device.streams = streams;
        device.position = Device.Descriptor.Position.UNKNOWN;
        device.friendlyName = "Surface Source";
        device.type = Device.Descriptor.DeviceType.USER_IMAGE;
        return device;
    }

    // This will be called by C++
    protected SurfaceSource(
            @NonNull Context context,
            @Nullable Surface inputSurface,
            @Nullable SurfaceTexture inputSurfaceTexture,
            @NonNull Handler inputSurfaceHandler,
            String tag,
            long handle,
            boolean repeatLastFrame) {
        this.handle = handle;
        this.context = context;
        this.tag = tag;
        this.valid = true;
        this.shouldRotateOnConfigurationChanges = false;
        this.descriptor = generateDescriptor();
        // The handlers and repeatRunnable are assigned before setInputSurface, because binding the
        // first texture reads both of them.
        this.mainHandler = new Handler(context.getMainLooper());
        this.inputSurfaceHandler = inputSurfaceHandler;
        // A null runnable disables repeating, and every use checks for null.
        this.repeatRunnable = repeatLastFrame ? this::repeatLastSample : null;
        setInputSurface(inputSurface, inputSurfaceTexture);
    }

    // Note this can be called by either C++ or Java.
    protected void setInputSurface(@Nullable Surface inputSurface, @Nullable SurfaceTexture inputSurfaceTexture) {
        synchronized (this) {
            // The Surface reference is always replaced; only a change of SurfaceTexture rebinds
            // the listener.
            this.inputSurface = inputSurface;

            if (this.inputSurfaceTexture != inputSurfaceTexture) {
                if (this.inputSurfaceTexture != null) {
                    // Detaching the old texture's listener stops it from driving this source after
                    // the swap.
                    this.inputSurfaceTexture.setOnFrameAvailableListener(null);
                }
                if (repeatRunnable != null) {
                    // A pending repeat for the old texture is cancelled so it cannot resend a
                    // stale frame.
                    inputSurfaceHandler.removeCallbacks(repeatRunnable);
                }
                this.inputSurfaceTexture = inputSurfaceTexture;
                // The next frame from the new texture is reported to native as the first one.
                isFirstFrame.set(true);
                if (this.inputSurfaceTexture != null) {
                    SurfaceTexture.OnFrameAvailableListener frameAvailableListener = (surfaceTexture) -> {
                        synchronized (this) {
                            if (!valid || inputSurfaceTexture != surfaceTexture) {
                                return;
                            }
                        }
                        // The native call runs outside the lock; getAndSet makes only the first
                        // frame after a bind report true.
                        surfaceUpdated(handle, isFirstFrame.getAndSet(false));
                        if (repeatRunnable != null) {
                            // Cancelling before reposting keeps at most one repeat pending, so
                            // repeats start only after 100 ms without a new frame: frames at 0 and
                            // 50 ms give a repeat at 150 ms.
                            inputSurfaceHandler.removeCallbacks(repeatRunnable);
                            inputSurfaceHandler.postDelayed(repeatRunnable, REPEAT_DELAY_MS);
                        }
                    };
                    // The listener runs on inputSurfaceHandler's thread, the same handler that
                    // runs repeatRunnable.
                    this.inputSurfaceTexture.setOnFrameAvailableListener(frameAvailableListener, inputSurfaceHandler);
                }
            }
        }
    }


    private void repeatLastSample() {
        synchronized (this) {
            if (!valid) {
                return;
            }
        }
        surfaceRepeated(handle);
        if (repeatRunnable != null) {
            // It reschedules itself every 100 ms until a new frame cancels it or the source
            // becomes invalid.
            inputSurfaceHandler.postDelayed(repeatRunnable, REPEAT_DELAY_MS);
        }
    }

    protected void postToMediaHandler(Runnable r) {
        inputSurfaceHandler.post(r);
    }

    private native void surfaceUpdated(long image, boolean isFirstFrame);

    private native void surfaceRepeated(long image);

    private native ImagePreviewView getPreviewTextureView(long image, Context context, int maxWidth, int maxHeight, int aspectMode);

    private native ImagePreviewSurfaceView getPreviewSurfaceView(long image, Context context, int aspectMode);

    private native ImagePreviewSurfaceTarget getPreviewSurfaceTarget(long image, Context context, int aspectMode);

    private native void setHandsetRotation(long image, float rotation);

    private native void setBufferSize(long image, int width, int height);

    private native void setFrameCallbackActiveHint(long image, boolean active);

    private static final AtomicInteger userDeviceIndex = new AtomicInteger(0);

    private final Handler inputSurfaceHandler;
    private Surface inputSurface;
    private SurfaceTexture inputSurfaceTexture;

    /**
     * Native handle passed to every native call for this image device.
     */
    protected long handle;
    protected Context context;
    protected boolean shouldRotateOnConfigurationChanges;

    private boolean valid;
    /**
     * Atomic because the listener reads it on the input thread while setInputSurface may reset it
     * from another thread.
     */
    private final AtomicBoolean isFirstFrame = new AtomicBoolean(false);
    private final String tag;
    private final Device.Descriptor descriptor;
    private FrameCallback frameCallback;
    private final Handler mainHandler;
    private static final int REPEAT_DELAY_MS = 100;
    @Nullable
    private final Runnable repeatRunnable;
}

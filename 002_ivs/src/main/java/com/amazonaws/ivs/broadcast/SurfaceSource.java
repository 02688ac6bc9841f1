/*
 * Passes frames drawn into an Android SurfaceTexture to a native image source identified by a long
 * handle. When the texture signals a new frame on the media input handler, the listener calls
 * surfaceUpdated, flagging the first frame after each texture change. If repeating is enabled, a
 * delayed runnable resends the last sample every 100 ms until a newer frame arrives. Frame
 * callbacks are posted to the main looper, and the instance monitor guards valid, frameCallback
 * and the surface fields, so invalidate stops delivery, repeats and callbacks.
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

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An image device that attaches to a standard android {@link Surface}.
 *
 * Streams from this device can be previewed with
 * {@link SurfaceSource#getPreviewTextureView}.
 */
public class SurfaceSource extends ImageDevice {

    /**
     * Returns the surface this device uses for data transmission.
     *
     * @return The data transmission {@link Surface}
     */
    public synchronized @Nullable Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * Sets the input surface size.
     *
     * @param width the width of the source surface
     * @param height the height of the source surface
     */
    public synchronized void setSize(int width, int height) {
        // The SurfaceTexture's buffers are resized first so producers draw at the new size, then
        // the native source is given the same dimensions.
        inputSurfaceTexture.setDefaultBufferSize(width,height);
        setBufferSize(getHandle(), width, height);
    }

    @Override
    public Device.Descriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Nothing to open: the surface is supplied at construction and frames start with the texture's
     * listener.
     */
    @Override
    void open() throws Exception {
        // Do nothing
    }

    @Override
    public ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode aspect) {
        // Calls off the main thread only log a warning and still go ahead.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logging.w("Calling getPreviewTextureView off the main thread.");
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Each dimension is capped at 2048 on its own, so a 2560x1440 display asks for a 2048x1440
        // view and the aspect ratio is not kept.
        ImagePreviewView view = getPreviewTextureView(
           handle,
           context,
           Math.min(metrics.widthPixels, 2048),
           Math.min(metrics.heightPixels, 2048),
           aspect.value);
        // A null from native code becomes a BroadcastException instead of being returned.
        if (view == null) {
            throw new BroadcastException("SurfaceSource", ErrorType.ERROR,
                    0, "Failed to get preview view", false);
        }
        return view;
    }

    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode aspect) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logging.w("Calling getPreviewSurfaceView off the main thread.");
        }

        ImagePreviewSurfaceView surfaceView = getPreviewSurfaceView(
                handle,
                context,
                aspect.value);
        if (surfaceView == null) {
            throw new BroadcastException("SurfaceSource", ErrorType.ERROR,
                    0, "Failed to get preview view", false);
        }
        return surfaceView;
    }

    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode aspect) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logging.w("Calling getPreviewSurfaceView off the main thread.");
        }

        ImagePreviewSurfaceTarget surface = getPreviewSurfaceTarget(
                handle,
                context,
                aspect.value);
        if (surface == null) {
            throw new BroadcastException("SurfaceSource", ErrorType.ERROR,
                    0, "Failed to get preview view", false);
        }
        return surface;
    }

    /**
     * The callback is read under the lock when the posted task runs on the main thread, not when
     * the frame arrives. So a callback cleared or invalidated in between never sees a frame
     * already queued.
     */
    private void onFrame(float systemTimeSeconds, float sampleTimeSeconds, ImageFrameMessage[] messages) {
        mainHandler.post(() -> {
            synchronized (this) {
                if (frameCallback != null) {
                    var frame = new ImageDeviceFrame(systemTimeSeconds, sampleTimeSeconds, List.of(messages));
                    frameCallback.onFrame(frame);
                }
            }
        });
    }

    @Override
    public void setOnFrameCallback(@Nullable FrameCallback callback) {
        // The field and the native hint change under one lock, so delivery on the main thread
        // never sees a callback that native code was told is inactive.
        synchronized (this) {
            frameCallback = callback;
            setFrameCallbackActiveHint(handle, callback != null);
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
    public synchronized void setRotation(float radians) {
        setHandsetRotation(getHandle(), radians);
    }

    @Override
    public synchronized void rotateOnConfigurationChanges(boolean enable) {
        shouldRotateOnConfigurationChanges = enable;
    }

    @Override
    public synchronized boolean willRotateOnConfigurationChanges() {
        return shouldRotateOnConfigurationChanges;
    }

    /**
     * Once valid is false, the frame listener and repeat runnable return early, and queued onFrame
     * tasks find no callback.
     */
    @Override
    void invalidate() {
        synchronized (this) {
            valid = false;
            frameCallback = null;
        }
    }

    // Get the handle for the native surface source
    @Override
    protected long getHandle() {
        return handle;
    }

    private Device.Descriptor generateDescriptor () {
        Device.Descriptor.StreamType[] streams = {Device.Descriptor.StreamType.IMAGE};
        var descriptor = new Device.Descriptor();
        // The counter is shared by all instances, so ids start at 999 and rise: the first source
        // gets "999" and urn "surface:999", the next "1000".
        int deviceId = 999 + userDeviceIndex.getAndIncrement();
        descriptor.deviceId = Integer.toString(deviceId);
        descriptor.urn = "surface:" + deviceId;
        descriptor.streams = streams;
        descriptor.position = Device.Descriptor.Position.UNKNOWN;
        descriptor.friendlyName = "Surface Source";
        descriptor.type = Device.Descriptor.DeviceType.USER_IMAGE;
        return descriptor;
    }

    /** INTERNAL ONLY */
    protected SurfaceSource(@NonNull Context context, @Nullable Surface inputSurface, @Nullable SurfaceTexture inputSurfaceTexture, @NonNull Handler inMediaThreadHandler, String tag, long contextHandle, boolean shouldRepeatLastSample) {
        // setInputSurface must run last, because the listener it installs reads handle, valid,
        // repeatRunnable and inputSurfaceHandler.
        this.handle = contextHandle;
        this.context = context;
        this.tag = tag;
        this.valid = true;
        this.shouldRotateOnConfigurationChanges = false;
        this.descriptor = generateDescriptor();
        mainHandler = new Handler(context.getMainLooper());

        inputSurfaceHandler = inMediaThreadHandler;
        // A null runnable turns off every repeat path below.
        repeatRunnable = shouldRepeatLastSample ? this::repeatLastSample : null;

        setInputSurface(inputSurface, inputSurfaceTexture);
    }

    /** INTERNAL ONLY: a source that does not repeat its last sample. */
    protected SurfaceSource(@NonNull Context context, @Nullable Surface inputSurface, @Nullable SurfaceTexture inputSurfaceTexture, @NonNull Handler handler, String tag, long handle) {
        this(context, inputSurface, inputSurfaceTexture, handler, tag, handle, false);
    }

    /** INTERNAL ONLY */
    protected void setInputSurface(@Nullable Surface inputSurface, @Nullable SurfaceTexture inputSurfaceTexture) {
        synchronized (this) {
            this.inputSurface = inputSurface;

            // When the texture is unchanged, only the Surface reference is updated, and the
            // existing listener and first-frame state are kept.
            if (inputSurfaceTexture == this.inputSurfaceTexture) {
                return;
            }

            // Detaching the old listener stops the replaced texture from reporting frames to this
            // source.
            if (this.inputSurfaceTexture != null) {
                // Drop any frames produced by the surface we're about to replace.
                this.inputSurfaceTexture.setOnFrameAvailableListener(null);
            }

            // Don't repeat on the old surface anymore.
            if (repeatRunnable != null) {
                    // A pending repeat belongs to the old texture and is cancelled so it does not
                    // fire after the swap.
                    inputSurfaceHandler.removeCallbacks(repeatRunnable);
            }

            this.inputSurfaceTexture = inputSurfaceTexture;
            // Reset so the first frame from the new texture is reported as a first frame.
            isFirstFrame.set(true);

            if (this.inputSurfaceTexture != null) {
                // The texture compared against st is the one this listener was registered with.
                SurfaceTexture.OnFrameAvailableListener listener = (SurfaceTexture st) -> {
                    synchronized(this) {
                        // Only the validity check is held under the lock; the native call below
                        // runs outside it.
                        if (!valid || inputSurfaceTexture != st) {
                            return;
                        }
                    }
                    // getAndSet yields true for exactly one frame after each texture assignment,
                    // then false.
                    surfaceUpdated(handle, isFirstFrame.getAndSet(false));

                    if (repeatRunnable != null) {
                        // Cancelling before reposting means a repeat fires only after 100 ms with
                        // no new frame. With frames every 33 ms, no repeat ever runs.
                        inputSurfaceHandler.removeCallbacks(repeatRunnable);
                        inputSurfaceHandler.postDelayed(repeatRunnable, REPEAT_DELAY_MS);
                    }
                };

                // This handler gets executed on the media input thread.
                this.inputSurfaceTexture.setOnFrameAvailableListener(listener, inputSurfaceHandler);
            }
        }
    }

    /**
     * Runs on the input handler thread and reschedules itself every 100 ms while valid, so a still
     * surface keeps sending its last sample; once invalid it stops without reposting.
     */
    private void repeatLastSample() {
        synchronized (this) {
            if (!valid) {
                return;
            }
        }
        surfaceRepeated(handle);
        if (repeatRunnable != null) {
            // this handler already runs on the surface media input thread
            inputSurfaceHandler.postDelayed(repeatRunnable, REPEAT_DELAY_MS);
        }
    }

    // Post to the media input handler.
    protected void postToMediaHandler(Runnable  runnable) {
        // Runnables run on the same thread as the frame listener and the repeats, so they are
        // ordered with frame handling.
        inputSurfaceHandler.post(runnable);
    }

    private native void surfaceUpdated(long handle, boolean isFirstFrame);
    private native void surfaceRepeated(long handle);
    private native ImagePreviewView getPreviewTextureView(long handle, Context context, int width, int height, int aspect);
    private native ImagePreviewSurfaceView getPreviewSurfaceView(long handle, Context context, int aspect);
    private native ImagePreviewSurfaceTarget getPreviewSurfaceTarget(long handle, Context context, int aspect);
    private native void setHandsetRotation(long handle, float radians);
    private native void setBufferSize(long handle, int width, int height);
    private native void setFrameCallbackActiveHint(long handle, boolean isActive);

    /**
     * Static, so device ids stay distinct across every SurfaceSource in the process.
     */
    private static final AtomicInteger userDeviceIndex = new AtomicInteger(0);
    private final Handler inputSurfaceHandler;

    private Surface inputSurface;
    private SurfaceTexture inputSurfaceTexture;
    protected long handle;
    protected Context context;
    protected boolean shouldRotateOnConfigurationChanges;
    private boolean valid;
    /**
     * Atomic because it is reset under the lock but read and cleared in the listener outside it.
     */
    private final AtomicBoolean isFirstFrame = new AtomicBoolean(false);
    private final String tag;
    private final Device.Descriptor descriptor;
    private FrameCallback frameCallback;
    private final Handler mainHandler;
    /**
     * Quiet period after the last new frame or repeat before the last sample is sent again.
     */
    private static final int REPEAT_DELAY_MS = 100;
    @Nullable
    private final Runnable repeatRunnable;
}

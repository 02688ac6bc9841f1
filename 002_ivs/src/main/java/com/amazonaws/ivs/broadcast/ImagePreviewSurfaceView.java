package com.amazonaws.ivs.broadcast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * This is a customized SurfaceView, used as the preview for device image inputs.
 *
 * We recommend using an ImagePreviewView if possible, but if you are OK with some
 * limitations, you can use this class.
 *
 * Caveats:
 * - SurfaceView does not support setLayerPaint; obtain a TextureView using getPreviewTextureView instead
 */
@SuppressLint("ViewConstructor")
public class ImagePreviewSurfaceView extends SurfaceView {
    /**
     * The handle goes to every native call below. The holder callback is registered here, so the
     * first surface creation reaches native code.
     */
    ImagePreviewSurfaceView(Context context, long handle) {
        super(context);

        this.handle = handle;
        final var holder = getHolder();
        holder.addCallback(surfaceHolderCallback);
    }

    /**
     * When set to true, the device output will be mirrored horizontally along the SurfaceView
     *
     * @param isMirrored A bool indicating whether the video should be mirrored or not
     * @noinspection unused
     */
    public void setMirrored(boolean isMirrored) {
        setMirroredImpl(handle, isMirrored);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        //noinspection ConstantConditions
        if (surfaceHolderCallback.mLastSurface != null) {
            // A surface that is still recorded has not been reported as destroyed. Report it
            // first, so native code sees destroy before detach.
            surfaceHolderCallback.surfaceDestroyed(getHolder());
        }

        surfaceDetachedImpl(handle);
    }

    @Override
    public void setLayerPaint(@Nullable Paint paint) {
        super.setLayerPaint(paint);
        // A null paint is accepted. Any non-null paint throws, after the superclass has already
        // received it.
        if (paint != null) {
            throw new IllegalStateException("SurfaceView does not support setLayerPaint, please obtain a TextureView using getPreviewTextureView");
        }
    }

    /**
     * After this, native calls receive handle 0, and no further holder events are forwarded.
     */
    synchronized void release() {
        handle = 0;
        getHolder().removeCallback(surfaceHolderCallback);
    }

    private final class SurfaceHolderCallback implements SurfaceHolder.Callback {
        Surface mLastSurface;

        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            final var surface = holder.getSurface();
            mLastSurface = surface;

            final Rect frame = holder.getSurfaceFrame();
            // The surface frame is used as its size: right and bottom are passed as width and
            // height. Creation always reports hasChanged as true.
            surfaceCreatedOrChangedImpl(handle, surface, true, frame.right, frame.bottom);
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            final var surface = holder.getSurface();
            // This compares references. A new Surface object counts as changed; a resize of the
            // same Surface passes false.
            final boolean hasChanged = mLastSurface != surface;
            mLastSurface = surface;
            surfaceCreatedOrChangedImpl(handle, surface, hasChanged, width, height);
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            // Clearing this first stops onDetachedFromWindow from reporting the same destroy a
            // second time.
            mLastSurface = null;
            surfaceDestroyedImpl(handle);
        }
    }
    private final SurfaceHolderCallback surfaceHolderCallback = new SurfaceHolderCallback();

    // To be called when the surface is created/recreated/resized
    private native void surfaceCreatedOrChangedImpl(long handle, Surface surface, boolean hasChanged, int width, int height);

    // To be called on the surfaceDestroyed event
    private native void surfaceDestroyedImpl(long handle);

    // To be called on onDetachedFromWindow
    private native void surfaceDetachedImpl(long handle);

    // To be called when mirroring is toggled
    private native void setMirroredImpl(long handle, boolean isMirrored);

    private long handle;
}

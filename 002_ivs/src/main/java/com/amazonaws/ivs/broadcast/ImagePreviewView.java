package com.amazonaws.ivs.broadcast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

/**
 * This is a customized TextureView, used as the preview for device image inputs.
 *
 * We recommend using this class as the preview for the image device.
 * Alternatively, try ImagePreviewSurfaceView.
 */
@SuppressLint("ViewConstructor")
public class ImagePreviewView extends TextureView {
    /**
     * The texture comes from the caller. It is detached from its GL context before being handed
     * over, so the TextureView can attach it to its own rendering context.
     */
    ImagePreviewView(Context context, SurfaceTexture surfaceTexture, long handle) {
        super(context);

        this.handle = handle;

        final var preRotatedSurfaceTexture = surfaceTexture;
        preRotatedSurfaceTexture.detachFromGLContext();
        setSurfaceTexture(preRotatedSurfaceTexture);
        setSurfaceTextureListener(surfaceTextureListener);
    }

    /**
     * When set to true, the device output will be mirrored horizontally along the TextureView
     *
     * @param isMirrored A bool indicating whether the video should be mirrored or not
     */
    public void setMirrored(boolean isMirrored) {
        setMirroredImpl(handle, isMirrored);
    }

    @VisibleForTesting
    final SurfaceTextureListener surfaceTextureListener = new SurfaceTextureListener() {
        // Nothing is forwarded here, because the texture was already supplied in the constructor.
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
            surfaceTextureSizeChangedImpl(handle, width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            surfaceTextureDestroyedImpl(handle);
            // Returning false tells TextureView not to release the SurfaceTexture itself.
            // Releasing it is left to its owner.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        }
    };

    /**
     * The listener stays registered, so any later texture events pass handle 0 to native code.
     */
    synchronized void release() {
        handle = 0;
    }

    // To be called when the surface texture size changes
    private native void surfaceTextureSizeChangedImpl(long handle, int width, int height);

    // To be called when the surface texture is destroyed
    private native void surfaceTextureDestroyedImpl(long handle);

    // To be called when mirroring is toggled
    private native void setMirroredImpl(long handle, boolean isMirrored);

    private long handle;
}

/*
 * Java wrapper around a native preview target: the caller supplies an Android Surface and its
 * size, and native code is told only when something actually changed. A handle of 0 means the
 * target is released, and all public methods except release throw IllegalStateException in that
 * state.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.view.Surface;

import androidx.annotation.NonNull;

/**
 * Must be released by caller
 */
public class ImagePreviewSurfaceTarget {
    private final Context context;
    private long handle;
    private Surface surface;
    private int width;
    private int height;

    ImagePreviewSurfaceTarget(Context context, long handle) {
        this.context = context;
        this.handle = handle;
    }

    public void setMirrored(boolean mirrored) {
        checkNotReleased();
        setMirroredImpl(handle, mirrored);
    }

    public void setSurface(@NonNull Surface newSurface, int newWidth, int newHeight) {
        checkNotReleased();
        // Same surface and size is a no-op. surfaceChanged tells native whether the Surface object
        // itself differs or only its size did; for example, the same surface resized from 1280x720
        // to 720x1280 passes false.
        if (surface != newSurface || width != newWidth || height != newHeight) {
            boolean surfaceChanged = surface != newSurface;
            surface = newSurface;
            width = newWidth;
            height = newHeight;
            surfaceCreatedOrChangedImpl(handle, surface, surfaceChanged, width, height);
        }
    }

    public void clearSurface() {
        checkNotReleased();
        // The null check makes a second clearSurface a no-op, so native sees surfaceDestroyed once
        // per surface.
        if (surface != null) {
            surface = null;
            width = 0;
            height = 0;
            surfaceDestroyedImpl(handle);
        }
    }

    public void release() {
        releaseImpl(handle);
    }

    private void checkNotReleased() {
        if (handle == 0) {
            throw new IllegalStateException("The ImagePreviewSurfaceTarget has already been released");
        }
    }

    private void releaseHandle() {
        // With the handle at 0, checkNotReleased throws on any later call.
        handle = 0;
    }

    private native void setMirroredImpl(long handle, boolean mirrored);
    private native void surfaceCreatedOrChangedImpl(long handle, Surface s, boolean newSurface, int newWidth, int newHeight);
    private native void surfaceDestroyedImpl(long handle);
    private native void releaseImpl(long handle);
}

/*
 * Feeds images from an input surface into the broadcast session and frees its native handle on the
 * media handler thread. release invalidates the source and detaches its input surface at once,
 * then queues the native release. The finalizer calls release for sources that were never
 * released.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;

/**
 * This class is used to deliver image data from an input surface to the broadcast session. Do not instantiate this class
 * directly.
 */
public class CustomImageSource extends SurfaceSource implements Releasable {
    protected CustomImageSource(Context context,
                                Surface inputSurface,
                                SurfaceTexture inputSurfaceTexture,
                                Handler mediaHandler,
                                String tag,
                                long handle) {
        super(context, inputSurface, inputSurfaceTexture, mediaHandler, tag, handle, true);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if(handle != 0) {
                Logging.e("CustomImageSource not released, releasing from finalizer");
            }
            release();
        } finally {
            super.finalize();
        }
    }

    @Override
    public void release() {
        // Invalidating and detaching the surface happen right away under this lock; only the
        // native release is deferred to the media handler.
        synchronized(this) {
            invalidate();
            setInputSurface(null, null);
            if(handle != 0) {
                Logging.v("CustomImageSource release, posting to MediaHandlerThread");
                postToMediaHandler(() -> {
                    Logging.v("CustomImageSource release, running on MediaHandlerThread");
                    // The handle is cleared under the same lock, just before the native release,
                    // so other code synchronized on this object sees zero from then on.
                    synchronized(CustomImageSource.this) {
                        long h = handle;
                        handle = 0;
                        releaseImpl(h);
                    }
                });
            }
        }
    }

    private native void releaseImpl(long handle);
}

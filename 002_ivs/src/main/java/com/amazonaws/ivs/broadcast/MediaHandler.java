package com.amazonaws.ivs.broadcast;

import android.os.Handler;
import android.os.HandlerThread;

/*
 * A shared, reference-counted handler thread.
 * This avoids creation of several handlers when several instances exist.
 */
class MediaHandler implements Releasable
{
    private static Handler handler = null;
    private static HandlerThread handlerThread;
    private static int instanceCount = 0;
    private static final Object handlerLock = new Object();

    MediaHandler()
    {
        synchronized (handlerLock) {
            instanceCount++;
            if (handler == null) {
                handlerThread = new HandlerThread("com.amazonivs.broadcast.MediaHandler");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }
        }
    }

    // Release under the same lock that is used to acquire the handler
    @Override
    public void release() {
        synchronized (handlerLock) {
            // Each instance must call release exactly once, or the count never returns to zero at
            // the right time.
            instanceCount--;
            if (instanceCount == 0) {
                // quitSafely lets messages already due run before the looper stops, and a later
                // constructor starts a fresh thread.
                handlerThread.quitSafely();
                handlerThread = null;
                handler = null;
            }
        }
    }

    // Acquire under the same lock used to release the handler
    Handler getHandler()
    {
        synchronized (handlerLock)
        {
            // Null once every instance has released.
            return handler;
        }
    }
}

package com.amazonaws.ivs.broadcast;

/**
 * This class is used to deliver PCM audio to the broadcast session. Do not instantiate this class
 * directly.
 */
public class CustomAudioSource extends AudioSource implements Releasable {

    protected CustomAudioSource(String tag, long handle) {
        super(tag, handle);
    }

    /**
     * Fallback for a missed release(): logs, then releases. The zeroed handle makes any later
     * release() a no-op.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (handle != 0) {
                Logging.e("CustomAudioSource not released, releasing from finalizer");
            }
            release();
        } finally {
            super.finalize();
        }
    }

    /**
     * Synchronized so the native object is freed at most once, even if release() races the
     * finalizer.
     */
    @Override
    public synchronized void release() {
        if (handle == 0)
            return;

        releaseImpl(handle);
        handle = 0;
    }

    private native void releaseImpl(long handle);
}

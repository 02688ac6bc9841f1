/*
 * Holds one decoded audio buffer, with its bytes, valid size, frame info and index. Release goes
 * to an optional callback, and any exception that callback throws is logged rather than
 * propagated.
 */
package com.amazonaws.ivs.player;

import android.util.Log;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * Wrapper class for decoded audio buffers
 */
class DecodedAudioBuffer implements Releasable {
    final ByteBuffer buffer;
    final int bytesSize;
    final FrameInfo info;
    final int index;

    @Nullable Releasable releaseCallback;

    DecodedAudioBuffer(ByteBuffer buffer, int size, FrameInfo info, int index, @Nullable Releasable onRelease) {
        this.buffer = buffer;
        this.bytesSize = size;
        this.info = info;
        this.index = index;
        this.releaseCallback = onRelease;
    }

    /**
     * Does nothing without a callback; each call invokes the callback again.
     */
    public void release() {
        if (releaseCallback != null) {
            try {
                releaseCallback.release();
            }
            catch (Exception exception) {
                Log.e("DecodedAudioBuffer", "Encountered exception calling release " + exception);
            }
        }
    }
}

/*
 * Holds a decoded image's frame info and index, plus a render command and release callback that
 * are set after construction. render runs the command and returns its result, and counts a missing
 * command as success.
 */
package com.amazonaws.ivs.player;

import java.util.concurrent.Callable;

/**
 * Wrapper class for decoded image buffers
 */
class DecodedImageBuffer implements Releasable {
    final int index;
    final FrameInfo info;
    DecodedImageBuffer(FrameInfo fi, int index) {
        this.index = index;
        this.info = fi;
    }

    Callable<Boolean> render;
    boolean rendered = false;
    Releasable releaseCallback;

    /**
     * Unlike the audio buffer, exceptions thrown by the callback propagate to the caller.
     */
    public void release() {
        if (releaseCallback != null) {
            releaseCallback.release();
        }
    }

    /**
     * Returns true when no command is set.
     */
    boolean render() throws Exception {
        if (render != null) {
            return render.call();
        }
        return true;
    }

    void setRenderCommand(Callable<Boolean> command) {
        render = command;
    }
}

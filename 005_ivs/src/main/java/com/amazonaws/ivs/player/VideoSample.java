/*
 * Pairs a buffer id and presentation time with a stored action to run later.
 */
package com.amazonaws.ivs.player;

class VideoSample {
    int bufferId;
    long presentationTimeUs;
    private Runnable renderCommand;

    void render() {
        // setRenderCommand must be called first, or this throws NullPointerException.
        renderCommand.run();
    }

    void setRenderCommand(Runnable command) {
        this.renderCommand = command;
    }

}

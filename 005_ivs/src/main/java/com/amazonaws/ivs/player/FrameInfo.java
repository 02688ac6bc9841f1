/*
 * Holds one frame's presentation time and duration in microseconds, plus a flag marking the end of
 * the stream.
 */
package com.amazonaws.ivs.player;

/**
 * Timing of one decoded frame, in microseconds.
 */
class FrameInfo {
    final long presentationTimeUs;
    final long durationUs;
    final boolean isEndOfStream;

    FrameInfo(long presentationTimeUs, long durationUs, boolean isEndOfStream) {
        this.presentationTimeUs = presentationTimeUs;
        this.durationUs = durationUs;
        this.isEndOfStream = isEndOfStream;
    }
}

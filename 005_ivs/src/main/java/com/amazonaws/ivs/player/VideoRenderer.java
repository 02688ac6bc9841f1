/*
 * Declares the video side of a media renderer: it renders decoded codec output at presentation
 * times, reports dropped and rendered frames, frame rate and size, and manages the output surface.
 */
package com.amazonaws.ivs.player;

import android.media.MediaCodec;
import android.util.Size;
import android.view.Surface;

interface VideoRenderer extends MediaRenderer {
    interface VideoSizeListener {
        void onSizeChange(int width, int height);
    }

    interface SurfaceChangeListener {
        void onSurfaceChange(Surface surface);
    }

    /**
     * The index refers to an output buffer of codec; presentationTimeUs is in microseconds.
     */
    void render(MediaCodec codec, int codecOutputBufferIndex, long presentationTimeUs);
    int getDroppedFrames();
    int getRenderedFrames();
    int getFrameRate();
    Size getVideoSize();
    void setMediaTime(long mediaTime);
    Surface getSurface();
    void setSurface(Surface surface);
    void setSurfaceChangeListener(SurfaceChangeListener listener);
}

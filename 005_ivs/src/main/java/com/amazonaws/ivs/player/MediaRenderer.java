package com.amazonaws.ivs.player;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Represents an entity that renders one component of the media output,
 * given appropriate input.
 **/
interface MediaRenderer extends Releasable
{
    /**
     * Prepares the renderer to accept media sample data, given its format.
     *
     * @param format format of the media to be played
     */
    void configure(MediaFormat format);

    /**
     * Puts the renderer in playing state.
     */
    void start();

    /**
     * Stops the renderer.
     */
    void stop();

    /**
     * Renders the given data.
     *
     * @param buffer    buffer with decoded frame
     * @param length    length of the data in the buffer
     * @param timestamp timestamp for the rendered media chunk
     */
    void render(ByteBuffer buffer, int length, long timestamp);

    /**
     * Returns the presentation time of the most recently rendered data.
     *
     * @return the rendered presentation time
     */
    long getRenderedPresentationTime();

    /**
     * Releases the resources held by the renderer.
     */
    @Override
    void release();

    /**
     * Indicates whether more data should be provided to the renderer.
     *
     * @return true, if more data should be processed
     */
    boolean shouldProcessMore();

    /**
     * Flushes all pending data.
     */
    void flush();

    /**
     * Sets the playback rate.
     *
     * @param newSpeed value to be set
     */
    void setPlaybackRate(float newSpeed);
}

package com.amazonaws.ivs.player;

/**
 * Base of the SEI messages carried in the video stream.
 */
public abstract class SeiMessage {
}

package com.amazonaws.ivs.broadcast;

/**
 * A message embedded in a video frame.
 */
public abstract class ImageFrameMessage {
}

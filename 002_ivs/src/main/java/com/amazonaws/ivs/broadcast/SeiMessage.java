package com.amazonaws.ivs.broadcast;

/**
 * A message carried in a frame's SEI (supplemental enhancement information) data.
 */
public abstract class SeiMessage extends ImageFrameMessage {
}

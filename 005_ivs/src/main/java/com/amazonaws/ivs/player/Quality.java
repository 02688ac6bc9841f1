package com.amazonaws.ivs.player;

/**
 * A quality (variant) of the media, as the player core reports it.
 */
public class Quality {
}

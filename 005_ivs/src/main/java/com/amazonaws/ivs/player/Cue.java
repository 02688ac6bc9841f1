package com.amazonaws.ivs.player;

/**
 * A timed cue in the media, as the player core reports it.
 */
public class Cue {
}

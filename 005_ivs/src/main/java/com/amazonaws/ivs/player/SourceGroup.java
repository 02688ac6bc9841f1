package com.amazonaws.ivs.player;

/**
 * A group of renditions in a source, as the player core reports it.
 */
public class SourceGroup {
}

package com.amazonaws.ivs.player;

/**
 * An object that holds resources until it is released.
 */
public interface Releasable {
    void release();
}

package com.amazonaws.ivs.broadcast;

/**
 * An object holding resources that its owner frees with {@link #release()}.
 */
public interface Releasable {
    void release();
}

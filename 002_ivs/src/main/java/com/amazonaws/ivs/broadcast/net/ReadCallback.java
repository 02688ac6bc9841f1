package com.amazonaws.ivs.broadcast.net;

import java.nio.ByteBuffer;

/**
 * Receives a response body chunk by chunk; the last call has end set.
 */
public interface ReadCallback {
    /**
     * The read timeout in milliseconds (0 waits forever).
     */
    int getTimeout();

    void onBuffer(ByteBuffer buffer, int size, boolean end);

    void onError(Exception exception);
}

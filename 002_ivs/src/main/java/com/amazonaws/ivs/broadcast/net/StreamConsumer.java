package com.amazonaws.ivs.broadcast.net;

/**
 * A response body, read in chunks by {@link #consume(ReadCallback)}.
 */
public interface StreamConsumer {
    void consume(ReadCallback callback);
}

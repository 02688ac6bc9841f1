package com.amazonaws.ivs.broadcast.net;

/**
 * The status of an HTTP response, and its body, read through {@link #getContent()}.
 */
public class Response {
    private final int status;
    private final StreamConsumer content;

    Response(int status, StreamConsumer content) {
        this.status = status;
        this.content = content;
    }

    public int getStatus() {
        return status;
    }

    public StreamConsumer getContent() {
        return content;
    }
}

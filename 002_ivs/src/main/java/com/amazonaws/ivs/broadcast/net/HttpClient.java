package com.amazonaws.ivs.broadcast.net;

/**
 * Sends HTTP requests. The callback hears the response or the error once the request completes,
 * on a thread of the client; a response body is read within onResponse.
 */
public interface HttpClient {
    void execute(Request request, ResponseCallback callback);

    /**
     * Frees the client's threads and connections; no request is sent after this.
     */
    void release();
}

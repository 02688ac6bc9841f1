package com.amazonaws.ivs.broadcast.net;

/**
 * Hears how a request ended: the response, or the error that stopped it.
 */
public interface ResponseCallback {
    void onResponse(Response response);

    void onError(Exception exception);
}

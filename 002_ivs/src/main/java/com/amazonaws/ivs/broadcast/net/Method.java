package com.amazonaws.ivs.broadcast.net;

/**
 * HTTP request methods.
 */
public enum Method {
    POST
}

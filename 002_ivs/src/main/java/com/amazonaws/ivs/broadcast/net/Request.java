package com.amazonaws.ivs.broadcast.net;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request: URL, method, headers and an optional body. The body is sent from its position
 * to its limit.
 */
public class Request {
    private final Object lock = new Object();
    private final String url;
    private final Method method;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private ByteBuffer content;
    private volatile boolean cancelled;

    public Request(String url, Method method) {
        this.url = url;
        this.method = method;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setContent(ByteBuffer content) {
        this.content = content;
    }

    /**
     * After this no more of the response is delivered.
     */
    public void cancel() {
        synchronized (lock) {
            cancelled = true;
        }
    }

    String getUrl() {
        return url;
    }

    Method getMethod() {
        return method;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The body as an array, or null when there is none. The buffer's position is left as it is.
     */
    byte[] getContentBytes() {
        if (content == null) {
            return null;
        }
        byte[] bytes = new byte[content.remaining()];
        content.duplicate().get(bytes);
        return bytes;
    }

    Object lock() {
        return lock;
    }

    boolean isCancelled() {
        return cancelled;
    }
}

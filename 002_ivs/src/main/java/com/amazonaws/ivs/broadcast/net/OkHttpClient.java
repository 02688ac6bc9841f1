/*
 * Turns each Request into an OkHttp call, copying the headers and taking the body's media type
 * from a Content-Type header. It then enqueues the call, so the outcome arrives on an OkHttp
 * dispatcher thread. A response body can be read only while onResponse runs. A failed or cancelled
 * call goes to onError.
 */
package com.amazonaws.ivs.broadcast.net;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * HttpClient over OkHttp.
 */
class OkHttpClient implements HttpClient {
    /**
     * Each instance has its own dispatcher and connection pool, with OkHttp's default timeouts;
     * release shuts both down.
     */
    private final okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();

    @Override
    public void execute(Request request, ResponseCallback callback) {
        // An invalid or non-HTTP URL throws IllegalArgumentException here, to the caller of
        // execute, not to onError.
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        String contentType = null;
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
            // The name is matched case-insensitively. With two such headers, the last one sets
            // both the header sent and the body's type.
            if (header.getKey().equalsIgnoreCase("Content-Type")) {
                contentType = header.getValue();
            }
        }
        // OkHttp needs a body for POST, so a request without content sends an empty one.
        byte[] content = request.getContentBytes();
        RequestBody body = RequestBody.create(content == null ? new byte[0] : content,
                contentType == null ? null : MediaType.parse(contentType));
        builder.method(request.getMethod().name(), body);
        // Calls may run concurrently on dispatcher threads, unlike the one-at-a-time
        // HttpURLConnection client.
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull okhttp3.Response response) {
                // The body is read within onResponse and closed after it; the client's read
                // timeout applies.
                try (response) {
                    callback.onResponse(new Response(response.code(),
                            new InputStreamConsumer(request, timeout -> response.body().byteStream())));
                }
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onError(e);
            }
        });
    }

    @Override
    public void release() {
        // Stops the dispatcher's threads from taking new calls and closes the idle pooled
        // connections.
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }
}

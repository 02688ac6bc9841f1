/*
 * Runs each request as a task on the client's thread. The task opens a connection through the
 * overridable openConnection, sets the method and headers, and writes any body. It then reads the
 * status and hands onResponse a Response whose body stream opens only when it is read. A failure
 * at any of these steps goes to onError instead.
 */
package com.amazonaws.ivs.broadcast.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HttpClient over java.net.HttpURLConnection. Requests run one at a time on the client's thread.
 */
class HttpUrlConnectionClient implements HttpClient {
    /**
     * With a single thread, requests run in the order they were submitted. A body read inside
     * onResponse therefore holds back every later request.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void execute(Request request, ResponseCallback callback) {
        executor.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) openConnection(new URL(request.getUrl()));
                connection.setRequestMethod(request.getMethod().name());
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                byte[] content = request.getContentBytes();
                if (content != null) {
                    connection.setDoOutput(true);
                    // Fixed-length mode sends the array's size as Content-Length (12 for a 12-byte
                    // body) and streams the body without buffering it.
                    connection.setFixedLengthStreamingMode(content.length);
                    try (OutputStream os = connection.getOutputStream()) {
                        os.write(content);
                    }
                }
                int status = connection.getResponseCode();
                callback.onResponse(new Response(status, new InputStreamConsumer(request, timeout -> {
                    connection.setReadTimeout(timeout);
                    // For an error status with a body, such as 404, getErrorStream is non-null and
                    // is read, because getInputStream would throw for that status.
                    InputStream error = connection.getErrorStream();
                    return error != null ? error : connection.getInputStream();
                })));
            } catch (IOException | RuntimeException e) {
                callback.onError(e);
            }
        });
    }

    URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    @Override
    public void release() {
        // Requests already queued still run, but a later execute throws RejectedExecutionException
        // to its caller.
        executor.shutdown();
    }
}

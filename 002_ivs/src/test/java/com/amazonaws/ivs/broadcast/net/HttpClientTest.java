/*
 * Posts to a loopback HTTP server with OkHttpClient and HttpUrlConnectionClient, then checks what
 * the server received and what the callback read back. JUnit builds a new instance for each test,
 * so each test gets its own server, which stop shuts down. The handler records the first request's
 * method, content type and body in received, and answers 202 with "got " plus the body length.
 * callback turns a client's response stream, or its error, into one value in a future.
 */
package com.amazonaws.ivs.broadcast.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Both clients send the request as given and hand back the status and the whole body. */
public class HttpClientTest {
    private final HttpServer server;
    private final String url;
    private final CompletableFuture<String> received = new CompletableFuture<>();

    public HttpClientTest() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into url.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/events", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // complete keeps only the first request, and each test sends only one.
            received.complete(exchange.getRequestMethod() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
            // Uses the body length in characters, so "data=abc" gives "got 8".
            byte[] reply = ("got " + body.length()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(202, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void okHttpClientPosts() throws Exception {
        post(new OkHttpClient());
    }

    @Test
    public void httpUrlConnectionClientPosts() throws Exception {
        post(new HttpUrlConnectionClient());
    }

    @Test
    public void unreachableServerReachesOnError() throws Exception {
        server.stop(0);
        // With the server stopped, each client must end in an Exception within 10 seconds, through
        // either of the two onError paths.
        for (HttpClient client : new HttpClient[]{new OkHttpClient(), new HttpUrlConnectionClient()}) {
            CompletableFuture<Object> outcome = new CompletableFuture<>();
            client.execute(new Request(url, Method.POST), callback(outcome));
            assertTrue(outcome.get(10, TimeUnit.SECONDS) instanceof Exception);
            client.release();
        }
    }

    private void post(HttpClient client) throws Exception {
        Request request = new Request(url, Method.POST);
        request.setHeader("Content-Type", "application/x-www-form-urlencoded");
        // The buffer holds 16 bytes but only 8 are written; flip sets the limit to 8, so the
        // request carries exactly "data=abc".
        ByteBuffer content = ByteBuffer.allocateDirect(16);
        content.put("data=abc".getBytes(StandardCharsets.UTF_8)).flip();
        request.setContent(content);
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        client.execute(request, callback(outcome));

        // Expects status 202 and the reply for the 8-byte body.
        assertEquals("202 got 8", outcome.get(10, TimeUnit.SECONDS));
        assertEquals("POST application/x-www-form-urlencoded data=abc", received.get(10, TimeUnit.SECONDS));
        client.release();
    }

    /** Completes with "status body" read through the response's stream, or with the error. */
    private static ResponseCallback callback(CompletableFuture<Object> outcome) {
        // An error before a response and an error while reading the body both complete the same
        // future with the exception.
        return new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                response.getContent().consume(new ReadCallback() {
                    @Override
                    public int getTimeout() {
                        return 5000;
                    }

                    @Override
                    public void onBuffer(ByteBuffer buffer, int size, boolean end) {
                        byte[] bytes = new byte[size];
                        // flip before reading, so the bytes taken start at index 0 and end where
                        // the buffer's position stood when it was handed over; size of them are
                        // copied.
                        buffer.flip();
                        buffer.get(bytes);
                        body.write(bytes, 0, size);
                        // Chunks build up in body, and the future completes only on the chunk
                        // marked end.
                        if (end) {
                            outcome.complete(response.getStatus() + " " + body.toString(StandardCharsets.UTF_8));
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        outcome.complete(exception);
                    }
                });
            }

            @Override
            public void onError(Exception exception) {
                outcome.complete(exception);
            }
        };
    }
}

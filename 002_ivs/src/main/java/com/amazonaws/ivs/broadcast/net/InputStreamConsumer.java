/*
 * Streams a response body to a ReadCallback in 16 KiB chunks. Each chunk is copied from the
 * provider's stream into one reused direct ByteBuffer and delivered under the request lock.
 * Cancellation is checked before opening, before each read and again before each delivery. End of
 * stream is signalled by a final call with size 0 and end true, and an IOException goes to onError
 * unless the request was cancelled.
 */
package com.amazonaws.ivs.broadcast.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

class InputStreamConsumer implements StreamConsumer {
    static interface Provider {
        InputStream getInputStream(int timeout) throws IOException;
    }

    private static final int BUFFER_SIZE = 1024 * 16;
    private final Request request;
    private final Provider provider;

    InputStreamConsumer(Request request, Provider provider) {
        this.request = request;
        this.provider = provider;
    }

    @Override
    public void consume(ReadCallback responseCallback) {
        final int timeout;
        IOException exception = null;
        // Reading the timeout under the lock ties it to the same check that the request is not
        // cancelled.
        synchronized (request.lock()) {
            if (request.isCancelled()) {
                return;
            }
            timeout = responseCallback.getTimeout();
        }
        try (InputStream is = provider.getInputStream(timeout)) {
            boolean end = false;
            // The same direct buffer is refilled on every pass, so its contents are overwritten by
            // the next chunk.
            ByteBuffer b = ByteBuffer.allocateDirect(BUFFER_SIZE);
            byte[] buf = new byte[b.capacity()];
            while (!end && !request.isCancelled()) {
                int read = is.read(buf);
                // The rewind below resets the position to 0 so each chunk is written from the
                // start; the callback gets the byte count through size, not from the buffer's
                // limit.
                int size = 0;
                ((Buffer) b).rewind();
                if (read == -1) {
                    end = true;
                } else {
                    b.put(buf, 0, read);
                    size = read;
                }

                synchronized (request.lock()) {
                    if (request.isCancelled()) {
                        break;
                    }
                    responseCallback.onBuffer(b, size, end);
                }
            }
        } catch (IOException e) {
            // Catches failures from opening the stream as well as from reading it;
            // try-with-resources closes the stream either way.
            exception = e;
            e.printStackTrace();
        }
        if(exception != null) {
            synchronized (request.lock()) {
                if (!request.isCancelled()) {
                    responseCallback.onError(exception);
                }
            }
        }
    }
}

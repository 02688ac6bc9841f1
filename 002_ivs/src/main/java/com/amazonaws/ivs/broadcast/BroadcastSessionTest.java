/*
 * Wraps one recommended-video-settings test run by the native layer. The session creates it
 * through a native call, then attaches the caller's callback. Each Result given to onNewResult
 * goes to that callback, and cancel asks the native side to stop the test.
 */
package com.amazonaws.ivs.broadcast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BroadcastSessionTest {
    public static class Result {
        Result(float progress, Status status, BroadcastConfiguration.Video[] recommendations, BroadcastException exception) {
            this.progress = progress;
            this.status = status;
            this.recommendations = recommendations;
            this.exception = exception;
        }
        public final float progress;
        public final Status status;
        @NonNull public final BroadcastConfiguration.Video[] recommendations;
        @Nullable public final BroadcastException exception;
    }

    public enum Status {
        CONNECTING,
        TESTING,
        SUCCESS,
        ERROR
    }

    /**
     * Identifies the native test; it is fixed at construction and passed to cancelImpl.
     */
    private final long handle;
    private TypedLambda<Result> listener;

    BroadcastSessionTest(long handle) {
        this.handle = handle;
    }

    void attachListener(TypedLambda<Result> listener) {
        this.listener = listener;
    }

    /**
     * A result that arrives while no listener is attached is dropped, not queued.
     */
    void onNewResult(Result result) {
        if (listener != null) {
            listener.op(result);
        }
    }

    public void cancel() {
        this.cancelImpl(this.handle);
    }

    private native void cancelImpl(
            long handle
    );
}

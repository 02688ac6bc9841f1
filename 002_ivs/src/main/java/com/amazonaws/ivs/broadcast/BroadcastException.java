package com.amazonaws.ivs.broadcast;

import java.util.Locale;

/**
 * Broadcast exception class.
 *
 * Subclass of {@link RuntimeException}.
 */
public final class BroadcastException extends RuntimeException {
    /**
     * Stored as the uid when no uid is supplied, and what getUid returns in that case.
     */
    private static final int UNKNOWN_UID = -1;

    /**
     * Error source.
     */
    private final String source;
    /**
     * {@link ErrorType}
     */
    private final ErrorType errorType;
    private final int uid;
    private final String message;
    private final int code;
    private final boolean fatal;

    /**
     * The type arrives as an int and is mapped through ErrorType.fromInt. The uid is left as
     * UNKNOWN_UID.
     */
    BroadcastException(String source, int type, int code, String message, boolean fatal) {
        this(source, ErrorType.fromInt(type), code, UNKNOWN_UID, message, fatal);
    }

    BroadcastException(String source, int type, int code, int uid, String message, boolean fatal) {
        this(source, ErrorType.fromInt(type), code, uid, message, fatal);
    }

    BroadcastException(final String source, final ErrorType error, int code, int uid, String message, boolean fatal) {
        // The uid is printed before the code. With fatal, source "BroadcastSession", uid -1, code
        // 0 and detail "Not ready" the message reads "[FATAL] [BroadcastSession] <error> (-1 - 0):
        // Not ready".
        super(String.format(Locale.US, "[%s] [%s] %s (%d - %d): %s",
                fatal ? "FATAL" : "ERR", source, error, uid, code, message));
        this.source = source;
        this.errorType = error;
        this.message = message;
        this.uid = uid;
        this.code = code;
        this.fatal = fatal;
    }

    /**
     * Builds the same message as the uid form, with the uid fixed to UNKNOWN_UID, so both
     * constructors produce one format.
     */
    BroadcastException(final String source, final ErrorType error, int code, String message, boolean fatal) {
        super(String.format(Locale.US, "[%s] [%s] %s (%d - %d): %s",
                fatal ? "FATAL" : "ERR", source, error, UNKNOWN_UID, code, message));
        this.source = source;
        this.errorType = error;
        this.message = message;
        this.uid = UNKNOWN_UID;
        this.code = code;
        this.fatal = fatal;
    }

    /**
     * Get the source of the exception.
     *
     * @return The source of the exception.
     */
    public String getSource() {
        return source;
    }

    /**
     * Get error type.
     *
     * @return The error type.
     */
    public ErrorType getError() {
        return errorType;
    }

    /**
     * Get the message string for the exception.
     *
     * @return The message string.
     */
    public String getDetail() {
        return message;
    }

    /**
     * Get the exception internal error code.
     *
     * @return The exception internal error code.
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns the uid (if available).
     *
     * @return The uid or the unknown uid value ({@link #UNKNOWN_UID}) if not available.
     */
    public int getUid() {
        return uid;
    }

    /**
     * Returns true if exception is fatal.
     */
    public boolean isFatal() {
        return fatal;
    }

    /**
     * Get a string representation of this exception.
     *
     * @return A string representation of the exception.
     */
    @Override
    public String toString() {
        // Unlike getMessage, this leaves out the error type and the fatal flag.
        return String.format(Locale.US, "Error is: %s; code=%d; uid=%d; source=%s", message, code, uid, source);
    }
}

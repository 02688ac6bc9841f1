package com.amazonaws.ivs.broadcast;

/**
 * The kind of error a {@link BroadcastException} reports.
 */
public enum ErrorType {
    ERROR(0),
    ERROR_INVALID_STATE(1),
    ERROR_INVALID_PARAMETER(2),
    ERROR_WRONG_THREAD(3),
    ERROR_NOT_AVAILABLE(4);

    public final int value;

    ErrorType(int value) {
        this.value = value;
    }

    /**
     * Maps a native error type to its constant. An unknown value gives ERROR.
     */
    static ErrorType fromInt(int value) {
        for (ErrorType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return ERROR;
    }
}

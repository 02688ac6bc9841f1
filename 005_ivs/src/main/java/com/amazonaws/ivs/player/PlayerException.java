package com.amazonaws.ivs.player;

import androidx.annotation.NonNull;

/**
 * An error reported by the player: where it arose, its type, its code and a message.
 */
public class PlayerException extends Exception {
    private final String source;
    private final ErrorType type;
    private final int code;

    PlayerException(String source, ErrorType type, int code, String message) {
        super(message);
        this.source = source;
        this.type = type;
        this.code = code;
    }

    public String getSource() {
        return source;
    }

    @NonNull
    public ErrorType getErrorType() {
        return type;
    }

    public int getCode() {
        return code;
    }
}

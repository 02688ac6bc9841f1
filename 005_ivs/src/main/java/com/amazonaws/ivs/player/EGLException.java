package com.amazonaws.ivs.player;

/**
 * A failed EGL call, with the EGL error code.
 */
class EGLException extends RuntimeException {
    final String message;
    final int errorCode;

    EGLException(String message, int errorCode) {
        super(message);
        this.message = message;
        this.errorCode = errorCode;
    }
}

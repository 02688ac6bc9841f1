package com.amazonaws.ivs.player;

import java.util.ArrayList;
import java.util.List;

/**
 * The GL error codes raised by one step, with the step's description.
 */
class GLError {
    final String description;
    final List<Integer> errorCodes = new ArrayList<>();

    GLError(String description) {
        this.description = description;
    }

    void appendErrorCode(int errorCode) {
        errorCodes.add(errorCode);
    }
}

package com.amazonaws.ivs.player;

import java.util.ArrayList;
import java.util.List;

/**
 * The GL errors of one or more steps.
 */
class GLException extends RuntimeException {
    final List<GLError> errors = new ArrayList<>();

    GLException() {
    }

    GLException(GLError error) {
        errors.add(error);
    }

    void appendErrors(GLException other) {
        errors.addAll(other.errors);
    }
}

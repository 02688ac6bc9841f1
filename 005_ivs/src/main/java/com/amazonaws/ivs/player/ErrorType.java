package com.amazonaws.ivs.player;

/**
 * The kind of error the player core reports.
 */
public enum ErrorType {
    ERROR;

    /**
     * Maps the core's numeric type to its constant; a number the player does not know gives ERROR.
     */
    static ErrorType fromInt(int type) {
        return type >= 0 && type < values().length ? values()[type] : ERROR;
    }
}

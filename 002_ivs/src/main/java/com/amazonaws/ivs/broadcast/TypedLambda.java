package com.amazonaws.ivs.broadcast;

/**
 * A callback that receives one value.
 */
public interface TypedLambda<T> {
    void op(T value);
}

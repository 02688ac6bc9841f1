package com.amazonaws.ivs.broadcast;

/**
 * Edits the object it is given and returns the result, as used by the {@code with} and
 * {@code changing} methods of the configuration classes.
 */
public interface Builder<T> {
    T op(T value);
}

/*
 * Video filter stages expose the Surface they consume; accepting an output surface is optional and
 * does nothing by default.
 */
package com.amazonaws.ivs.player;

import android.view.Surface;

interface VideoFilter<Input, Output> extends Filter<Input, Output> {
    Surface getInputSurface();

    default void setOutputSurface(final Surface surface) { }

    default Kind kind() { return Kind.VIDEO; }
}

package com.amazonaws.ivs.player;

import android.view.SurfaceView;
import android.view.TextureView;

/**
 * defines utility functions for resizing a player view. These just call ResizeMode functions,
 * with ResizeMode.FIT as a default playerResizeMode.
 * @deprecated  User could instead use {@link ResizeMode} directly
 */
@Deprecated
public class ViewUtil {
    /**
     * Holds only static helpers, so the private constructor stops anyone from creating an
     * instance.
     */
    private ViewUtil() {
    }

    /**
     * The mode is fixed to FIT here; for any other resize mode, call ResizeMode directly.
     */
    public static void setLayoutParams(SurfaceView surfaceView, int viewWidth, int viewHeight) {
        ResizeMode.FIT.setLayoutParams(surfaceView, viewWidth, viewHeight);
    }

    public static void setTransform(TextureView textureView, int viewWidth, int viewHeight) {
        ResizeMode.FIT.setTransform(textureView, viewWidth, viewHeight);
    }
}

package com.amazonaws.ivs.player;

import android.graphics.Matrix;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

/**
 * How the video is fitted into the view that shows it.
 */
public enum ResizeMode {
    /**
     * The whole video shows, as large as the view allows, in its own aspect ratio.
     */
    FIT;

    /**
     * Sizes the SurfaceView to the video of the given size, fitted into the SurfaceView's parent.
     */
    public void setLayoutParams(SurfaceView surfaceView, int videoWidth, int videoHeight) {
        View parent = (View) surfaceView.getParent();
        float scale = scale(parent.getWidth(), parent.getHeight(), videoWidth, videoHeight);
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        params.width = Math.round(videoWidth * scale);
        params.height = Math.round(videoHeight * scale);
        surfaceView.setLayoutParams(params);
    }

    /**
     * Scales the TextureView's content about its centre, so the video of the given size is fitted
     * into the view instead of stretched to it.
     */
    public void setTransform(TextureView textureView, int videoWidth, int videoHeight) {
        int width = textureView.getWidth();
        int height = textureView.getHeight();
        float scale = scale(width, height, videoWidth, videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(videoWidth * scale / width, videoHeight * scale / height, width / 2f, height / 2f);
        textureView.setTransform(matrix);
    }

    private static float scale(int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
        return Math.min((float) viewWidth / videoWidth, (float) viewHeight / videoHeight);
    }
}

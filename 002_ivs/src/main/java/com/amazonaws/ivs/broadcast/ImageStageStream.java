package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

/**
 * @noinspection unused
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public class ImageStageStream extends RemoteStageStream {
    /**
     * @noinspection unused
     */
    private ImageStageStream(@NonNull Device device, String urn) {
        // Only the urn is real. The other participant fields are empty or false, and the type is
        // always VIDEO.
        super(device, new ParticipantInfo(urn, "", false, false, false), Type.VIDEO);
    }

    /**
     * Returns a reference to the preview TextureView for this stream
     *
     * @return A reference to the preview TextureView for this stream
     */
    @SuppressWarnings("WeakerAccess")
    @Override
    public ImagePreviewView getPreviewTextureView() {
        verifyOnHandler();
        // The thread is checked before the device is touched. The cast requires the device to be a
        // SurfaceSource; any other device throws ClassCastException.
        return ((SurfaceSource) getDevice()).getPreviewView();
    }

    /**
     * Returns a reference to the preview SurfaceView for this stream
     *
     * @return A reference to the preview SurfaceView for this stream
     */
    @SuppressWarnings("WeakerAccess")
    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView() {
        verifyOnHandler();
        return ((SurfaceSource) getDevice()).getPreviewSurfaceView();
    }

    /**
     * Returns the preview surface target for this stream.
     * @return The preview surface target for this stream.
     */
    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget() {
        verifyOnHandler();
        return ((SurfaceSource) getDevice()).getPreviewSurfaceTarget();
    }
}

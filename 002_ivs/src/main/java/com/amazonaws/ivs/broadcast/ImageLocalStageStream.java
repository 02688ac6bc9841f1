package com.amazonaws.ivs.broadcast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

/**
 * This is an extension of LocalStageStream that allows getting a preview for that stream's video content.
 *
 * If an ImageDevice is provided that supports creating a preview TextureView in its
 * getPreviewView method, that view will be used to create a preview of the content being created, otherwise
 * no preview will be created.
 */
@RequiresApi(28)
public class ImageLocalStageStream extends LocalStageStream {

    /**
     * Constructs an instance of ImageLocalStageStream.
     * @param device The video device to use for the stream to publish.
     */
    public ImageLocalStageStream(@NonNull Device device) {
        // this(device, null) sets no configuration. Cameras then get the same 15 fps, 360x640
        // defaults that setVideoConfiguration(null) applies.
        this(device, null);

        if (device instanceof CameraSource) {
            CameraSource cameraSource = (CameraSource) device;
            // Width 360, height 640 is portrait 360p. Quality fps is 0 and quality size is null.
            cameraSource.setStageCaptureParameters(15, new BroadcastConfiguration.Vec2(360, 640), 0, null);
        }
    }

    /**
     * Constructor for ImageLocalStageStream.
     * @param device Device (Camera) used for publishing
     * @param configuration Initial device configuration
     */
    public ImageLocalStageStream(@NonNull Device device, @Nullable StageVideoConfiguration configuration) {
        super(device, configuration, Type.VIDEO);
    }

    /**
     * Sets the configuration for this stream. This value will take effect when the stream is
     * attached to a Stage.
     *
     * If configuration is null, then a default of 360p (360x640 @ 15fps) will be used.
     *
     * @param videoConfiguration The new stage configuration for the stream's video.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public void setVideoConfiguration(@Nullable StageVideoConfiguration videoConfiguration) {
        // Runs on the handler thread. The superclass stores the configuration before the camera
        // parameters are derived from it.
        runOnHandlerIfNeeded(() -> {
            super.setVideoConfiguration(videoConfiguration);
            Device device = getDevice();
            if (device instanceof CameraSource) {
                CameraSource cameraSource = (CameraSource) device;
                if (videoConfiguration != null) {
                    cameraSource.setStageCaptureParameters(
                            getTargetFramerate(videoConfiguration),
                            getSize(videoConfiguration),
                            videoConfiguration.getCameraCaptureQualityFps(),
                            videoConfiguration.getCameraCaptureQualitySize()
                    );
                } else {
                    cameraSource.setStageCaptureParameters(15, new BroadcastConfiguration.Vec2(360, 640), 0, null);
                }
            }
        });
    }

    /**
     * With simulcast on and the base size unmodified, returns the largest-area size among the base
     * and all layers, so the camera captures enough pixels for the top layer. Example: base
     * 360x640 (230400) against layer 720x1280 (921600) gives 720x1280.
     */
    private static BroadcastConfiguration.Vec2 getSize(@NonNull StageVideoConfiguration videoConfig) {
        BroadcastConfiguration.Vec2 size = videoConfig.getSize();
        if (videoConfig.simulcast.isEnabled()) {
            if (!videoConfig.isSizeModified()) {
                // only do auto adjustment on resolution with simulcast when no customer adjust on base resolution
                // select the max(highest resolution layer size, base resolution)
                for (StageVideoConfiguration.Simulcast.Layer layer : videoConfig.simulcast.getLayers()) {
                    BroadcastConfiguration.Vec2 layerSize = layer.getSize();

                    // Compares pixel counts, not width or height alone. Strict > keeps the earlier
                    // size when areas are equal.
                    float layerSizeM = layerSize.x * layerSize.y;
                    float toRetSizeM = size.x * size.y;
                    if (layerSizeM > toRetSizeM) {
                        size = layerSize;
                    }
                }
            }
        }

        return size;
    }

    /**
     * Same rule for framerate: the highest of the base and layer rates, used only when simulcast
     * is on and the base rate is unmodified.
     */
    private static int getTargetFramerate(@NonNull StageVideoConfiguration videoConfig) {
        int framerate = videoConfig.getTargetFramerate();
        if (videoConfig.simulcast.isEnabled()) {
            if (!videoConfig.isTargetFramerateModified()) {
                // only do auto adjustment on framerate with simulcast when no customer adjust on base framerate
                // select the max(highest framerate layer, base framerate)
                for (StageVideoConfiguration.Simulcast.Layer layer : videoConfig.simulcast.getLayers()) {
                    if (layer.getTargetFramerate() > framerate) {
                        // Rounded up, so a 29.97 layer gives 30 and the camera never runs below
                        // the layer rate.
                        framerate = (int) Math.ceil(layer.getTargetFramerate());
                    }
                }
            }
        }

        return framerate;
    }

    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView() {
        // Must be called on the handler thread. The cast throws ClassCastException unless the
        // device is a SurfaceSource.
        verifyOnHandler();
        SurfaceSource surfaceSource = (SurfaceSource) getDevice();
        return surfaceSource.getPreviewSurfaceView();
    }

    @Override
    public ImagePreviewView getPreviewTextureView() {
        verifyOnHandler();
        SurfaceSource surfaceSource = (SurfaceSource) getDevice();
        return surfaceSource.getPreviewTextureView();
    }

    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget() {
        verifyOnHandler();
        SurfaceSource surfaceSource = (SurfaceSource) getDevice();
        return surfaceSource.getPreviewSurfaceTarget();
    }

    /**
     * Updates the stream's mute state.
     *
     * @param muted A bool representing whether the stream is muted.
     */
    @Override
    public void setMuted(boolean muted) {
        runOnHandlerIfNeeded(() -> {
            long handle = getHandle();
            // With handle 0 the native calls are skipped, and only the stored mute state changes.
            if (handle != 0) {
                if (muted) {
                    stopLocalVideoImpl(handle);
                } else {
                    startLocalVideoImpl(handle);
                }
            }
            // The stored state updates in both cases, after any native call.
            super.setMutedInternal(muted);
        });
    }

    private native void startLocalVideoImpl(long handle);
    private native void stopLocalVideoImpl(long handle);
}

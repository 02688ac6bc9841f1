package com.amazonaws.ivs.broadcast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressWarnings("WeakerAccess")
public abstract class ImageDevice extends Device {
    /**
     * Whether to rotate the view's image when the device rotates. When rotating, the image is
     * rotated around the center by the angle difference of the device's rotation from the default
     * orientation that the device was in at launch. The size of the resulting view will be
     * calculated using the smallest containing rectangle of the rotated image. If your app supports
     * device rotation (e.g. for UI), this flag should be set to true to ensure the render remains
     * upright after configuration changes such as rotation.
     *
     * @param willRotate Whether the view will rotate on configuration changes.
     */
    public abstract void rotateOnConfigurationChanges(boolean willRotate);

    /**
     * Getter to indicate whether the rotating image view is enabled or not.
     *
     * @return Returns true if the rotating image view is enabled.
     */
    public abstract boolean willRotateOnConfigurationChanges();

    /**
     * Returns a preview for the device that is a TextureView, which by default attempts to fit the
     * device's camera source to the view's size.
     */
    public ImagePreviewView getPreviewView() {
        // Same as getPreviewTextureView(): a TextureView preview in FIT mode.
        return getPreviewTextureView();
    }

    /**
     * Returns a preview for the device that is a TextureView, using the given aspect mode.
     */
    public ImagePreviewView getPreviewView(BroadcastConfiguration.AspectMode aspectMode) {
        // Alias of getPreviewTextureView(aspectMode). An override of that method changes both.
        return getPreviewTextureView(aspectMode);
    }

    /**
     * Returns a preview for the device that is a TextureView, defaulting to a center-fit view.
     *
     * @return The preview view for the device.
     */
    public ImagePreviewView getPreviewTextureView() {
        // FIT is the default for every no-argument preview getter.
        return getPreviewTextureView(BroadcastConfiguration.AspectMode.FIT);
    }

    /**
     * Returns a preview for the device that is a TextureView.
     *
     * @param aspectMode The view's aspect mode. Can be either Fill or Fit.
     * @return The texture view for the device.
     */
    public abstract ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode aspectMode);

    /**
     * Returns a preview for the device that is a SurfaceView, defaulting to a
     * center-fit view.
     *
     * @return The surface view for the device.
     */
    public ImagePreviewSurfaceView getPreviewSurfaceView() {
        return getPreviewSurfaceView(BroadcastConfiguration.AspectMode.FIT);
    }

    /**
     * Returns a preview for the device that is a SurfaceView.
     *
     * @param aspectMode The view's aspect mode. Can be either Fill or Fit.
     * @return The surface view for the device.
     */
    public abstract ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode aspectMode);

    /**
     * Returns a preview surface target for the device, defaulting to a
     * center-fit view.
     *
     * @return The surface target for the device.
     */
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget() {
        return getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode.FIT);
    }

    /**
     * Returns a preview surface target for the device.
     *
     * @param aspectMode The view's aspect mode. Can be either Fill or Fit.
     * @return The surface target for the device.
     */
    public abstract ImagePreviewSurfaceTarget getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode aspectMode);

    /**
     * Called for every locally rendered frame.
     */
    public interface FrameCallback {
        void onFrame(@NonNull ImageDeviceFrame frame);
    }

    /**
     * Sets a callback which is invoked for every frame rendered for the device.
     *
     * @param onFrameCallback A listener that will be invoked for every frame rendered locally.
     */
    public abstract void setOnFrameCallback(@Nullable FrameCallback onFrameCallback);

    /**
     * Quarter-turn presets. The radians are rounded values of 0, π/2, π and 3π/2; for example,
     * 1.5708 is about 1.5707963.
     */
    public enum Rotation {
        ROTATION_0(0.0f),
        ROTATION_90(1.5708f),
        ROTATION_180(3.141592f),
        ROTATION_270(4.71239f);

        /**
         * Passed unchanged to setRotation(float).
         */
        final float radians;

        Rotation(float radians) {
            this.radians = radians;
        }
    }

    /**
     * Rotates the image by given radians around the center of the image.
     *
     * @param radians The number of radians to rotate around the center of the image.
     */
    public abstract void setRotation(float radians);

    /**
     * Rotates the image by given rotation around the center of the image.
     *
     * @param rotation The rotation to apply to the image.
     */
    public void setRotation(Rotation rotation) {
        // Delegates, so subclasses implement only the float overload.
        setRotation(rotation.radians);
    }
}

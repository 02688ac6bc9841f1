package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A configuration specifying the video encoder quality used from this device during a stage
 * broadcast session.
 */
@RequiresApi(api = Build.VERSION_CODES.P) // Android 9
public class StageVideoConfiguration {
    /**
     * Defaults used until a setter is called. 360x640 is 230,400 pixels, well inside MAX_PIXELS,
     * and the default minimum bitrate sits below the default maximum.
     */
    static final int DEFAULT_FPS = 15;
    static final int DEFAULT_WIDTH = 360;
    static final int DEFAULT_HEIGHT = 640;
    static final int DEFAULT_MAX_BITRATE = 600_000;
    static final int DEFAULT_MIN_BITRATE = 150_000;

    /**
     * Limits shared by the stage-level and per-layer setters. Each bitrate setter checks only its
     * own value, so a minimum above the maximum is never rejected here.
     */
    private static final int MIN_BITRATE = 50_000;
    private static final int MAX_BITRATE = 2_500_000;
    private static final int MAX_FRAME_RATE = 30;
    private static final int MIN_FRAME_RATE = 10;
    private static final int MIN_SIZE_DIMENSION = 160;
    private static final int MAX_SIZE_DIMENSION = 1280;
    /**
     * Equals 1280 * 720. A size can pass both per-dimension checks and still fail this one:
     * 1280x1280 is 1,638,400 pixels.
     */
    private static final int MAX_PIXELS = 921_600;

    /**
     *  The Codec enum defines the video codecs that can be used to encode
     *  locally captured video.
     */
    enum Codec {
        /**
         * The explicit values start at 1, so they differ from ordinal().
         */
        AVC_CB(1),
        AVC_MAIN(2);

        Codec(int value) {
            this.value = value;
        }

        public final int value;
    }

    /**
     * The DegradationPreference enum is used to determine how this
     * device should attempt to process unfulfilled encoding requests.
     */
    public enum DegradationPreference {
        /**
         * Indicates the encoder should attempt to maintain the target framerate.
         */
        MAINTAIN_FRAMERATE(1),

        /**
         * Indicates the encoder should attempt to maintain the target resolution.
         */
        MAINTAIN_RESOLUTION(2),

        /**
         * Indicates the encoder should attempt to balance resolution and framerate.
         */
        BALANCED(3);

        DegradationPreference(int value) {
            this.value = value;
        }

        public final int value;
    }

    /**
     * Video stream configuration used for simulcast encoding.
     * Up to 3 layers may be provided.
     */
    public static class Simulcast {
        /**
         * A Layer describes a single video layer for encoding.
         */
        public static class Layer {
            /**
             * Zero maxBitrate, a 0x0 size and zero framerate mean "not set", and setLayers rejects
             * any layer still holding them. A minBitrate of -1 also means unset, but setLayers
             * does not require it.
             */
            private int maxBitrate = 0;
            private BroadcastConfiguration.Vec2 size = new BroadcastConfiguration.Vec2(0, 0);
            private float targetFramerate = 0;
            private int minBitrate = -1;

            /**
             * Two layers with the same five values are equal. setLayers relies on this to reject
             * duplicate layers.
             */
            @Override
            public boolean equals(Object object) {
                if (this == object) {
                    return true;
                }
                if (!(object instanceof Layer)) {
                    return false;
                }
                return this.maxBitrate == ((Layer) object).maxBitrate &&
                        this.minBitrate == ((Layer) object).minBitrate &&
                        this.size.x == ((Layer) object).size.x &&
                        this.size.y == ((Layer) object).size.y &&
                        this.targetFramerate == (((Layer) object).targetFramerate);
            }

            /**
             * Must hash exactly the fields compared in equals, or duplicate detection in setLayers
             * breaks.
             */
            @Override
            public int hashCode() {
                return Objects.hash(maxBitrate, minBitrate, size.x, size.y, targetFramerate);
            }

            /**
             * Get the maximum video bitrate for this layer.
             * @return A video bitrate in bits.
             */
            public int getMaxBitrate() {
                return maxBitrate;
            }

            /**
             * Set the maximum video bitrate for this layer.
             *
             * @param maxBitrate A video bitrate in bits.
             */
            public void setMaxBitrate(int maxBitrate) {
                // Inclusive range of 50,000 to 2,500,000 bits; the field keeps its old value when
                // this throws.
                if (maxBitrate > MAX_BITRATE || maxBitrate < MIN_BITRATE) {
                    throw new IllegalArgumentException(
                            "bitrate provided (" + maxBitrate + ") must be between 50k and 2,500k");
                }
                this.maxBitrate = maxBitrate;
            }

            /**
             * Get the minimum video bitrate for this layer.
             * @return A video bitrate in bits.
             */
            public int getMinBitrate() { return minBitrate; }

            /**
             * Set the minimum video bitrate for this layer.
             *
             * @param minBitrate A video bitrate in bits.
             */
            public void setMinBitrate(int minBitrate) {
                if (minBitrate > MAX_BITRATE || minBitrate < MIN_BITRATE) {
                    throw new IllegalArgumentException(
                            "bitrate provided (" + minBitrate + ") must be between 50k and 2,500k");
                }
                this.minBitrate = minBitrate;
            }

            /**
             * Get the target framerate for this layer.
             * @return A framerate between 10 and 30.
             */
            public float getTargetFramerate() {
                return targetFramerate;
            }

            /**
             * Set the target framerate for this layer.
             *
             * @param targetFramerate A framerate between 10 and 30.
             */
            public void setTargetFramerate(float targetFramerate) {
                // Float comparison against integer bounds, so 30.0 is accepted and 30.5 is
                // rejected.
                if (targetFramerate > MAX_FRAME_RATE || targetFramerate < MIN_FRAME_RATE) {
                    throw new IllegalArgumentException(
                            "framerate provided (" + targetFramerate + ") must be between " + MIN_FRAME_RATE +
                                    " and " + MAX_FRAME_RATE);
                }
                this.targetFramerate = targetFramerate;
            }

            /**
             * Get the configured resolution for this layer.
             *
             * @return A vector with the x as the width, and the y as the height.
             */
            public BroadcastConfiguration.Vec2 getSize() {
                return size;
            }

            /**
             * Set the configured resolution for this layer.
             * The resolution must validate against the following constraints:
             *  - Height and width must be a minimum of 160 pixels
             *  - Height and width must be a maximum of 1280 pixels
             *  - The area provided by width *height must be <= 921,600 (1280 *720)
             *
             * @param width The width in pixels.
             * @param height The height in pixels.
             */
            public void setSize(int width, int height) {
                setSize(new BroadcastConfiguration.Vec2(width, height));
            }

            /**
             * Set the configured resolution for this layer.
             * The resolution must validate against the following constraints:
             *  - Height and width must be a minimum of 160 pixels
             *  - Height and width must be a maximum of 1280 pixels
             *  - The area provided by width *height must be <= 921,600 (1280 *720)
             *
             * @param size A vector with the x as the width and the y as the height.
             */
            public void setSize(BroadcastConfiguration.Vec2 size) {
                // Width and height must each fall within 160..1280, and their product must not
                // exceed 921,600. 1280x720 and 960x960 both hit the limit exactly and pass, while
                // 1000x1000 is rejected.
                if (size.x < MIN_SIZE_DIMENSION ||
                        size.x > MAX_SIZE_DIMENSION ||
                        size.y < MIN_SIZE_DIMENSION ||
                        size.y > MAX_SIZE_DIMENSION ||
                        size.x * size.y > MAX_PIXELS) {
                    throw new IllegalArgumentException(
                            "width ("
                                    + size.x
                                    + ") and height ("
                                    + size.y
                                    + ") must be within "
                                    + MIN_SIZE_DIMENSION
                                    + " and "
                                    + MAX_SIZE_DIMENSION
                                    + ", max pixels cannot exceed 921,600");
                }
                // The vector is stored as given, not copied.
                this.size = size;
            }

            public Layer() { }

            /**
             * Field-by-field copy; the size vector is shared with the source layer.
             */
            Layer(Layer other) {
                this.maxBitrate = other.maxBitrate;
                this.minBitrate = other.minBitrate;
                this.size = other.size;
                this.targetFramerate = other.targetFramerate;
            }

            /**
             * Create a copy of this layer with values set by the provided builder.
             *
             * @param op Modifications applied to the copy.
             */
            public Layer changing(@NonNull Builder<Layer> op) {
                // op works on a copy, so setters called inside op leave this layer unchanged even
                // if one throws. The result is whatever op returns.
                return op.op(new Layer(this));
            }

            /**
             * Create a new simulcast layer with values set by the provided builder.
             *
             * @param op Modifications applied to the new layer.
             */
            public static Layer with(@NonNull Builder<Layer> op) {
                Layer obj = new Layer();
                return op.op(obj);
            }
        }

        /**
         * Starts empty and disabled. The enabled flag is independent of the layers; enabling with
         * no layers is not checked here.
         */
        private Layer [] layers = new Layer[0];
        private boolean enable = false;

        public boolean isEnabled() { return enable; }
        public void setEnabled(boolean enable) {
            this.enable = enable;
        }

        /**
         * Arrays.asList gives a fixed-size view over the internal array: set() writes through,
         * while add() and remove() throw.
         */
        public List<Layer> getLayers() { return Arrays.asList(layers); }
        /**
         * Checks run in order: count, then uniqueness, then required fields per layer. The stored
         * array is replaced only after all checks pass, so a failure keeps the previous layers. An
         * empty list is accepted.
         */
        public void setLayers(List<Layer> layers) {
            if (layers.size() > 3) {
                throw new IllegalArgumentException("the number of layers provided must be 3 or less");
            }
            // Uniqueness uses Layer.equals/hashCode. A null entry passes this check but throws
            // NullPointerException in the loop below.
            Set<Layer> uniqueElements = new HashSet<Layer>(layers);
            if (uniqueElements.size() != layers.size()) {
                throw new IllegalArgumentException("Each layer must be unique");
            }
            for (Layer layer : layers) {
                // Catches layers created with new Layer() whose setters were never called.
                if (layer.maxBitrate <= 0) {
                    throw new IllegalArgumentException("maxBitrate must be set on each layer");
                }
                if (layer.size.x <= 0 || layer.size.y <= 0) {
                    throw new IllegalArgumentException("size must be set on each layer");
                }
                if (layer.targetFramerate <= 0) {
                    throw new IllegalArgumentException("targetFramerate must be set on each layer");
                }
            }
            // The list is copied into a new array, so later changes to the caller's list have no
            // effect. The Layer objects themselves are still shared.
            this.layers = layers.toArray(new Layer[0]);
        }

        Simulcast() { }

        /**
         * Deep copy: each layer is copied, so editing layers through the new Simulcast does not
         * affect the source.
         */
        Simulcast(Simulcast other) {
            this.enable = other.enable;
            this.layers = new Layer[other.layers.length];
            for (int i = 0; i < other.layers.length; i++) {
                this.layers[i] = new Layer(other.layers[i]);
            }
        }
    }

    private DegradationPreference degradationPreference = DegradationPreference.BALANCED;
    private int maxBitrate = DEFAULT_MAX_BITRATE;
    private int minBitrate = DEFAULT_MIN_BITRATE;
    private BroadcastConfiguration.Vec2 size = new BroadcastConfiguration.Vec2(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    private int targetFramerate = DEFAULT_FPS;
    private boolean useMinBitrate = false;
    private Codec codecPreference = Codec.AVC_CB;
    /**
     * 0 fps and a null size mean the app has not requested a capture quality.
     */
    private int appCameraCaptureFps = 0;
    @Nullable
    private BroadcastConfiguration.Vec2 appCameraCaptureSize = null;
    /**
     * Set true only by their setters after validation passes, and never reset to false.
     */
    private boolean isSizeModified = false;
    private boolean isMaxBitrateModified = false;
    private boolean isTargetFramerateModified = false;

    /**
     * The resolution and bitrate combinations for upstream simulcast encoding.
     */
    public Simulcast simulcast = new Simulcast();


    /**
     * Retrieve the expected behavior of the device should it encounter
     * resource contention that would prevent it from reaching its target
     * resolution, bitrate, and framerate.
     *
     * See {@link DegradationPreference} for how to set this value.
     *
     * @return the device's encoding degradation behavior setting
     */
    public DegradationPreference getDegradationPreference() {
        return degradationPreference;
    }

    /**
     * Sets the the expected behavior of the device should it encounter
     * resource contention that would prevent it from reaching its target
     * resolution, bitrate, and framerate.
     *
     * See {@link DegradationPreference} for how to set this value.
     *
     * @param degradationPreference the device's encoding degradation behavior setting
     */
    public void setDegradationPreference(DegradationPreference degradationPreference) {
        this.degradationPreference = degradationPreference;
    }

    /**
     * Set the codec preference for encoding local video.
     *
     * @param codecPreference A codec preference.
     */
    void setCodecPreference(Codec codecPreference) {
        this.codecPreference = codecPreference;
    }

    /**
     * Returns the supported codecs.
     *
     * @return the list of the supported codecs
     */
    List<Codec> getSupportedCodecs() {
        // A new list holding both codecs on every call.
        return Arrays.asList(Codec.AVC_CB, Codec.AVC_MAIN);
    }

    /**
     * Get the maximum video bitrate for the current stage.
     * @return A video bitrate in bits.
     */
    public int getMaxBitrate() {
        return maxBitrate;
    }

    /**
     * Set the maximum video bitrate for the current stage.
     *
     * @param maxBitrate A video bitrate in bits.
     */
    public void setMaxBitrate(int maxBitrate) {
        // Same 50,000 to 2,500,000 inclusive range as the layer setter.
        if (maxBitrate > MAX_BITRATE || maxBitrate < MIN_BITRATE) {
            throw new IllegalArgumentException(
                    "bitrate provided (" + maxBitrate + ") must be between 100k and 2,500k");
        }
        this.maxBitrate = maxBitrate;
        // Reached only when the value is valid, so a rejected call leaves the flag unchanged.
        this.isMaxBitrateModified = true;
    }

    /**
     * Get the minimum video bitrate for the current stage.
     * @return A video bitrate in bits.
     */
    public int getMinBitrate() { return minBitrate; }

    /**
     * Set the minimum video bitrate for the current stage.
     *
     * @param minBitrate A video bitrate in bits.
     */
    public void setMinBitrate(int minBitrate) {
        if (minBitrate > MAX_BITRATE || minBitrate < MIN_BITRATE) {
            throw new IllegalArgumentException(
                    "bitrate provided (" + minBitrate + ") must be between 100k and 2,500k");
        }
        this.minBitrate = minBitrate;
    }

    /**
     * Get the target framerate that should be encoded at the max bitrate.
     * @return A framerate between 10 and 30.
     */
    public int getTargetFramerate() {
        return targetFramerate;
    }

    /**
     * Sets the target framerate that should be encoded at the max bitrate.
     *
     * @param targetFramerate A framerate between 10 and 30.
     */
    public void setTargetFramerate(int targetFramerate) {
        if (targetFramerate > MAX_FRAME_RATE || targetFramerate < MIN_FRAME_RATE) {
            throw new IllegalArgumentException(
                    "framerate provided (" + targetFramerate + ") must be between " + MIN_FRAME_RATE +
                            " and " + MAX_FRAME_RATE);
        }
        this.targetFramerate = targetFramerate;
        // Marks the framerate as explicitly chosen, even when the value equals DEFAULT_FPS.
        this.isTargetFramerateModified = true;
    }

    /**
     * Get the resolution that should be maintained by the device at the configured bitrate and framerate.
     *
     * @return A vector with the x as the width, and the y as the height.
     */
    public BroadcastConfiguration.Vec2 getSize() {
        return size;
    }

    /**
     * Set the resolution that should be maintained by the device at the
     * configured bitrate and framerate. The resolution must validate against
     * the following constraints:
     *  - Height and width must be a minimum of 160 pixels
     *  - Height and width must be a maximum of 1280 pixels
     *  - The area provided by width *height must be <= 921,600 (1280 *720)
     *
     * @param size A vector with the x as the width and the y as the height.
     */
    public void setSize(BroadcastConfiguration.Vec2 size) {
        // Same rules as Layer.setSize. For example, 720x1280 passes, and 1280x1280 fails only on
        // area.
        if (size.x < MIN_SIZE_DIMENSION ||
                size.x > MAX_SIZE_DIMENSION ||
                size.y < MIN_SIZE_DIMENSION ||
                size.y > MAX_SIZE_DIMENSION ||
                size.x * size.y > MAX_PIXELS) {
            throw new IllegalArgumentException(
                    "width ("
                            + size.x
                            + ") and height ("
                            + size.y
                            + ") must be within "
                            + MIN_SIZE_DIMENSION
                            + " and "
                            + MAX_SIZE_DIMENSION
                            + ", max pixels cannot exceed 921,600");
        }
        this.size = size;
        // Set even when the new size equals the default 360x640.
        this.isSizeModified = true;
    }

    /**
     * Get flag to use the minimum bitrate for the current stage.
     * @return A Boolean value.
     */
    public boolean isUsingMinBitrate() { return useMinBitrate; }

    /**
     * Set flag to use the minimum bitrate for the current stage.
     *
     * @param useMinBitrate A Boolean value.
     */
    public void useMinBitrate(boolean useMinBitrate) {
        this.useMinBitrate = useMinBitrate;
    }

    /**
     * Sets the camera capture framerate and frame size.
     * An fps of 0 or less leaves the framerate unset; a null size leaves the size unset.
     *
     * @param captureFps The desired capture FPS, between 10 and 30.
     * @param captureSize The desired capture size, width between 640 and 1920, height between 360 and 1080.
     */
    public void setCameraCaptureQuality(int captureFps, @Nullable BroadcastConfiguration.Vec2 captureSize) {
        // An fps of 0 or below skips validation and is stored as given, so -5 is kept. Positive
        // values must be within 10..30.
        if (captureFps > 0 &&
                (captureFps < MIN_FRAME_RATE || captureFps > MAX_FRAME_RATE)) {
            throw new IllegalArgumentException(
                    "FPS provided (" + captureFps + ") must be between " + MIN_FRAME_RATE + " and " + MAX_FRAME_RATE);
        }

        // Capture bounds differ from the encoding bounds and have no pixel-area limit. 1920x1080,
        // at 2,073,600 pixels, is a valid capture size even though it exceeds MAX_PIXELS.
        if (captureSize != null) {
            if (captureSize.x < 640 || captureSize.x > 1920) {
                throw new IllegalArgumentException(
                        "width provided for camera capture (" + captureSize.x + ") must be between 640 and 1920");
            }

            if (captureSize.y < 360 || captureSize.y > 1080) {
                throw new IllegalArgumentException(
                        "height provided for camera capture (" + captureSize.y + ") must be between 360 and 1080");
            }
        }
        // Both fields are written only after every check passes. Each call replaces both, so
        // passing null clears an earlier size.
        appCameraCaptureFps = captureFps;
        appCameraCaptureSize = captureSize;
    }

    /**
     * Gets the set camera capture framerate, or 0 by default.
     *
     * @return fps.
     */
    public int getCameraCaptureQualityFps() {
        return this.appCameraCaptureFps;
    }

    /**
     * Gets the set camera capture size, or null by default.
     *
     *  @return The dimensions or null.
     */
    @Nullable
    public BroadcastConfiguration.Vec2 getCameraCaptureQualitySize() {
        return this.appCameraCaptureSize;
    }

    /*
        Checks if size has been set explicitly.
     */
    public boolean isSizeModified() {
        return isSizeModified;
    }

    /*
        Checks if targetFramerate has been set explicitly.
     */
    public boolean isTargetFramerateModified() {
        return isTargetFramerateModified;
    }

    public StageVideoConfiguration() { }

    /**
     * simulcast is deep-copied, while size and appCameraCaptureSize are shared with the source.
     */
    public StageVideoConfiguration(StageVideoConfiguration other) {
        this.degradationPreference = other.degradationPreference;
        this.codecPreference = other.codecPreference;
        this.maxBitrate = other.maxBitrate;
        this.minBitrate = other.minBitrate;
        this.size = other.size;
        this.targetFramerate = other.targetFramerate;
        this.useMinBitrate = other.useMinBitrate;
        this.simulcast = new Simulcast(other.simulcast);
        this.appCameraCaptureFps = other.appCameraCaptureFps;
        this.appCameraCaptureSize = other.appCameraCaptureSize;
        this.isSizeModified = other.isSizeModified;
        this.isMaxBitrateModified = other.isMaxBitrateModified;
        this.isTargetFramerateModified = other.isTargetFramerateModified;
    }
}

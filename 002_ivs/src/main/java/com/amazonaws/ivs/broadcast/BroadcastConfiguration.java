/*
 * Holds the settings of a broadcast session as five mutable parts (audio, video, mixer, network
 * and automatic reconnect) plus a log level, each created with defaults on construction. Public
 * setters check their ranges and throw IllegalArgumentException on bad input. The video bitrate,
 * frame rate, keyframe, size and B-frame setters also throw UnsupportedOperationException once the
 * video part's isLocked flag is true. Package-private copy constructors rebuild each part; the
 * top-level changing applies a Builder operation to such a copy, and with applies one to a fresh
 * default object. The Mixer and Slot versions of changing act on the object itself instead.
 */
package com.amazonaws.ivs.broadcast;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * 配置广播会话的选项。
 */
public class BroadcastConfiguration {

    /**
     * Two-float vector used for sizes and positions; its fields are public, so a stored vector can
     * still be changed through them.
     */
    public static class Vec2 {
        public float x;
        public float y;

        public Vec2(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality needs an exact class match and exact float comparison, so a subclass
            // instance never equals a Vec2. A vector holding NaN equals only itself, through the
            // identity check.
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            if (obj == this)
                return true;

            Vec2 rhs = (Vec2)obj;
            return x == rhs.x && y == rhs.y;
        }

        /**
         * Field-by-field copy used by the deep-copy constructors, so copies do not share vectors.
         */
        Vec2(Vec2 rhs) {
            this.x = rhs.x;
            this.y = rhs.y;
        }

        private float[] asArray() {
            return new float[] {x, y};
        }
    }

    /**
     * Four-float vector; setFillColor requires each component to lie in 0..1.
     */
    public static class Vec4 {
        public float x;
        public float y;
        public float z;
        public float w;

        public Vec4(float x, float y, float z, float w) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            if (obj == this)
                return true;

            Vec4 rhs = (Vec4)obj;
            return x == rhs.x && y == rhs.y && z == rhs.z && w == rhs.w;
        }

        Vec4(Vec4 rhs) {
            this.x = rhs.x;
            this.y = rhs.y;
            this.z = rhs.z;
            this.w = rhs.w;
        }

        /**
         * Lets setFillColor check all four components in one loop.
         */
        private float[] asArray() {
            return new float[] {x, y, z, w};
        }
    }

    public enum AspectMode {
        NONE(0),
        FIT(1),
        FILL(2);

        /**
         * Explicit integer code per mode (NONE 0, FIT 1, FILL 2); reordering the constants would
         * not change it, unlike ordinal().
         */
        public final int value;
        private AspectMode(int value) {
            this.value = value;
        }
    }

    public enum LogLevel {
        /**
         * Each level carries the matching android.util.Log priority, which systemLogLevel()
         * returns.
         */
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARNING(Log.WARN),
        ERROR(Log.ERROR);

        private final int systemLogLevel;

        LogLevel(int logLevel) {
            this.systemLogLevel = logLevel;
        }

        int systemLogLevel() {
            return systemLogLevel;
        }
    }

    /**
     * 音频配置。
     */
    public static class Audio {
        /**
         * Defaults are AAC, 48000 Hz, 96000 bps and two channels; the bitrate default lies inside
         * the range that setBitrate enforces.
         */
        private AudioCodec codec = AudioCodec.AAC;
        private AudioSampleRate sampleRate = AudioSampleRate.RATE_48000;
        private int bitrate = 96000;
        private int channels = 2;
        private boolean enableCompression = false;

        public int getBitrate() {
            return bitrate;
        }

        /**
         * 使用范围验证设置音频比特率。
         *
         * @param newVal 音频比特率
         * @throws IllegalArgumentException 如果 newVal 小于 64000 或大于 160000。
         */
        public void setBitrate(int newVal) {
            // Both ends are inclusive: 64000 and 160000 pass, while 63999 or 160001 throw and
            // leave the old value in place.
            if (newVal < 64000 || newVal > 160000) {
                throw new IllegalArgumentException("Audio bitrate provided (" + newVal + ") must be between 64,000 and 160,000");
            }

            this.bitrate = newVal;
        }

        private void setEnableCompression(boolean value) {
            this.enableCompression = value;
        }

        private boolean getEnableCompression() {
            return this.enableCompression;
        }

        public int getChannels() {
            return channels;
        }

        private AudioCodec getCodec() {
            return codec;
        }

        private void setCodec(AudioCodec newVal) {
            this.codec = newVal;
        }

        private AudioSampleRate getSampleRate() {
            return sampleRate;
        }

        private void setSampleRate(AudioSampleRate newVal) {
            this.sampleRate = newVal;
        }

        /**
         * 使用范围验证设置音频通道。
         *
         * @param newVal 通道数
         * @throws IllegalArgumentException 如果 newVal 不是 1 或 2。
         */
        public void setChannels(int newVal) {
            // Accepts only 1 or 2; 0 or 3 throws and the stored count stays unchanged.
            if (newVal > 2 || newVal < 1) {
                throw new IllegalArgumentException("Audio channels provided (" + newVal + ") must be 1 or 2");
            }

            this.channels = newVal;
        }

        /**
         * Copies bitrate, channels, codec and sample rate into a new Audio; the enum values need
         * no deep copy.
         */
        Audio(Audio rhs) {
            this.bitrate = rhs.bitrate;
            this.channels = rhs.channels;
            this.codec = rhs.codec;
            this.sampleRate = rhs.sampleRate;
        }

        Audio() { }
    }

    public enum AutomaticBitrateProfile {
        /**
         * 自动码率控制保守地适应网络变化。
         */
        CONSERVATIVE(0),

        /**
         * 自动码率控制快速地适应网络变化。
         */
        FAST_INCREASE(1);

        /**
         * Integer code of the profile, readable only inside the package.
         */
        final int value;
        private AutomaticBitrateProfile(int value) {
            this.value = value;
        }
    }

    /**
     * Reconnect settings: off by default, with 5 retry attempts and linear backoff; the count and
     * strategy can be set only from inside the package.
     */
    public static class AutoReconnect {
        private boolean enabled = false;
        private int retryAttempts = 5;

        enum BackoffStrategy {
            Immediate,
            Linear
        }
        private BackoffStrategy backoffStrategy = BackoffStrategy.Linear;

        public boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(boolean v) {
            this.enabled = v;
        }

        void setRetryAttempts(int attempts) {
            this.retryAttempts = attempts;
        }

        void setBackoffStrategy(BackoffStrategy strategy) {
            this.backoffStrategy = strategy;
        }

        AutoReconnect() { }

        AutoReconnect(AutoReconnect rhs) {
            this.enabled = rhs.enabled;
        }
    }

    public static class Video {
        /**
         * Fixed outer bounds in bits per second that each of the three bitrate setters checks
         * against.
         */
        private static final int MIN_BITRATE = 100000;
        private static final int MAX_BITRATE = 8500000;

        private VideoCodec codec = new VideoCodec("H264");
        /**
         * The defaults satisfy min 300000 <= initial 2100000 <= max 6000000, but each setter
         * checks its value only against MIN_BITRATE and MAX_BITRATE, not against the other two
         * fields.
         */
        private int initialBitrate = 2100000;
        private float keyframeInterval = 2;
        private int maxBitrate = 6000000;
        private int minBitrate = 300000;
        private Vec2 size = new Vec2(720, 1280);
        private int targetFramerate = 30;
        private boolean useBFrames = true;
        private boolean useAutoBitrate = true;
        private boolean enableTransparency = false;
        private AutomaticBitrateProfile autoBitrateProfile = AutomaticBitrateProfile.CONSERVATIVE;

        /**
         * @return 以 bps 为单位的初始视频比特率。
         */
        public int getInitialBitrate() {
            return initialBitrate;
        }

        /**
         * 设置启用自动码率时使用的初始码率。
         *
         * @param newVal 码率 (必须在 MIN_BITRATE 和 MAX_BITRATE 之间)
         */
        public void setInitialBitrate(int newVal) {
            // The lock check comes before the range check, so a locked configuration throws
            // UnsupportedOperationException even for an out-of-range value.
            if (isLocked) throw new UnsupportedOperationException("This configuration is locked and cannot be changed.");
            if (newVal < MIN_BITRATE || newVal > MAX_BITRATE) {
                throw new IllegalArgumentException("initialBitrate provided (" + newVal + ") must be between " + MIN_BITRATE + " and " + MAX_BITRATE);
            }

            this.initialBitrate = newVal;
        }

        public int getMaxBitrate() {
            return maxBitrate;
        }

        /**
         * 设置视频的最大码率。
         *
         * @param newVal 最大值码率 (必须在 MIN_BITRATE 和 MAX_BITRATE 之间)
         */
        public void setMaxBitrate(int newVal) {
            if (isLocked) throw new UnsupportedOperationException("This configuration is locked and cannot be changed.");
            if (newVal < MIN_BITRATE || newVal > 8500000) {
                throw new IllegalArgumentException("maxBitrate provided (" + newVal + ") must be between " + MIN_BITRATE + " and " + 8500000);
            }

            this.maxBitrate = newVal;
        }

        public int getMinBitrate() {
            return minBitrate;
        }

        /**
         * 启用自动码率时设置计算的最小码率。
         *
         * @param newVal 最小码率 (必须在 MIN_BITRATE 和 MAX_BITRATE 之间)
         */
        public void setMinBitrate(int newVal) {
            if (isLocked) throw new UnsupportedOperationException("This configuration is locked and cannot be changed.");
            if (newVal < MIN_BITRATE || newVal > MAX_BITRATE) {
                throw new IllegalArgumentException("minBitrate provided (" + newVal + ") must be between " + MIN_BITRATE + " and " + MAX_BITRATE);
            }

            this.minBitrate = newVal;
        }

        public int getTargetFramerate() {
            return targetFramerate;
        }

        /**
         * 设置视频的目标帧率。
         *
         * @param newVal 帧率 (必须在 10 - 60之间)
         */
        public void setTargetFramerate(int newVal) {
            if (isLocked) throw new UnsupportedOperationException("This configuration is locked and cannot be changed.");
            // Inclusive 10..60: 30 and 60 pass, while 9 or 61 throw.
            if (newVal < 10 || newVal > 60) {
                throw new IllegalArgumentException("targetFramerate provided (" + newVal + ") must be between 10 and 60");
            }

            this.targetFramerate = newVal;
        }

        public float getKeyframeInterval() {
            return keyframeInterval;
        }

        /**
         * 设置关键帧的频率。请注意，这是一个 float。
         *
         * @param newInterval 以秒为单位的间隔(介于 1 和 5 之间)
         */
        public void setKeyframeInterval(float newInterval) {
            if (isLocked) throw new UnsupportedOperationException("This configuration is locked and cannot be changed.");
            // Fractional values are allowed and both bounds are inclusive: 2.5 passes, while 0.5
            // or 5.5 throw.
            if (newInterval < 1 || newInterval > 5) {
                throw new IllegalArgumentException("keyframeInterval provided (" + newInterval + ") must be between 1 and 5");
            }

            this.keyframeInterval = newInterval;
        }

        public Vec2 getSize() {
            return size;
        }

        /**
         * 设置广播的视频尺寸以像素为单位，并单独验证宽度和高度是否在
         * 160 和 1920之间，总像素数不超过 2,073,600。
         * <p>
         * 将尺寸设置为小于 176x176 可能会在某些设备上导致视频编码器问题。
         *
         * @param newWidth  宽度（像素）
         * @param newHeight 高度（像素）
         */
        public void setSize(int newWidth, int newHeight) {
            // The ints become floats in a new Vec2, so the same lock and range checks apply.
            setSize(new Vec2(newWidth, newHeight));
        }

        /**
         * 设置广播的视频尺寸以像素为单位，并单独验证宽度和高度是否在
         * 160 和 1920之间，总像素数不超过 2,073,600。
         * <p>
         * 将尺寸设置为小于 176x176 可能会在某些设备上导致视频编码器问题。
         *
         * @param newSize 包含视频流尺寸的 Vector2
         */
        public void setSize(Vec2 newSize) {
            if (isLocked) throw new UnsupportedOperationException("This configuration is locked and cannot be changed.");

            // All three checks are computed before throwing, so every failure gives the same
            // message. The product uses float math, which is exact here because 1920 × 1920 =
            // 3,686,400 stays below 2^24. For example, 1920×1080 gives exactly 2,073,600 and
            // passes, as does 1080×1920, while 1920×1200 gives 2,304,000 and throws.
            final boolean invalidWidth = newSize.x < 160 || newSize.x > 1920;
            final boolean invalidHeight = newSize.y < 160 || newSize.y > 1920;
            final boolean invalidPixels = newSize.x * newSize.y > 2_073_600;

            if (invalidWidth || invalidHeight || invalidPixels) {
                throw new IllegalArgumentException("Size width (" + newSize.x + ") and height (" + newSize.y + ") must be between 160 and 1920, and total pixels must be fewer than 2,073,600");
            }

            // A side from 160 to 175 is accepted with only a warning logged.
            if (newSize.x < 176 || newSize.y < 176)
                Log.w("AmazonIVS", "Setting frame image size width or height < 176 may cause video encoder issues on some Android devices. Recommend setting size to minimum 176x176.");

            // Stores the caller's Vec2 object itself, not a copy.
            this.size = newSize;
        }

        public boolean isUseBFrames() {
            return useBFrames;
        }

        /**
         * 设置是否使用编码器派生的 B 帧。
         */
        public void setUseBFrames(boolean newVal) {
            if (isLocked) throw new UnsupportedOperationException("This configuration is locked and cannot be changed.");

            this.useBFrames = newVal;
        }

        public boolean isUseAutoBitrate() {
            return useAutoBitrate;
        }

        /**
         * 设置是否由系统动态计算视频比特率。
         */
        public void setUseAutoBitrate(boolean newVal) {
            this.useAutoBitrate = newVal;
        }

        public AutomaticBitrateProfile getAutoBitrateProfile() { return autoBitrateProfile; }

        /**
         * Set the desired automatic bitrate profile.
         *
         * @param profile Chooses between adapting fast or being conservative.
         */
        public void setAutoBitrateProfile(AutomaticBitrateProfile profile) { this.autoBitrateProfile = profile; }

        public boolean isTransparencyEnabled() {
            return enableTransparency;
        }

        public void enableTransparency(boolean newVal) {
            this.enableTransparency = newVal;
        }

        public VideoCodec getCodec() {
            return codec;
        }

        void setCodec(VideoCodec codec) {
            this.codec = codec;
        }

        Video(Video rhs) {
            this.codec = rhs.codec;
            this.initialBitrate = rhs.initialBitrate;
            this.keyframeInterval = rhs.keyframeInterval;
            this.maxBitrate = rhs.maxBitrate;
            this.minBitrate = rhs.minBitrate;
            // Only size gets a new object. codec refers to the same VideoCodec in both, and
            // isLocked is not copied, so the copy starts unlocked.
            this.size = new Vec2(rhs.size);
            this.targetFramerate = rhs.targetFramerate;
            this.useAutoBitrate = rhs.useAutoBitrate;
            this.useBFrames = rhs.useBFrames;
            this.enableTransparency = rhs.enableTransparency;
            this.autoBitrateProfile = rhs.autoBitrateProfile;
        }

        /**
         * Starts false and is package-private; when it is true, the setters that test it throw
         * before any range check.
         */
        boolean isLocked = false;
        Video() {}
    }

    public static class Mixer {
        /**
         * Aspect mode for the whole canvas, FIT by default.
         */
        private AspectMode canvasAspectMode = AspectMode.FIT;

        public AspectMode getCanvasAspectMode() {
            return canvasAspectMode;
        }

        public void setCanvasAspectMode(AspectMode value) {
            canvasAspectMode = value;
        }

        /**
         * One layer of the mixer with its own geometry, fill, gain, transparency, z-order and
         * preferred input types. A new slot is named "default", is 720×1280 at (0, 0), has gain 1
         * and is fully opaque.
         */
        public static class Slot {
            private AspectMode aspect = AspectMode.FIT;
            private Vec4 fillColor = new Vec4(0, 0, 0, 0);
            private float gain = 1;
            /**
             * Both match flags start true; setSize and setAspect clear them, and only their own
             * setters turn them back on.
             */
            private boolean matchCanvasAspectMode = true;
            private boolean matchCanvasSize = true;
            private String name = "default";
            private Vec2 position = new Vec2(0, 0);
            private Device.Descriptor.DeviceType preferredVideoInput = Device.Descriptor.DeviceType.CAMERA;
            private Device.Descriptor.DeviceType preferredAudioInput = Device.Descriptor.DeviceType.MICROPHONE;
            private Vec2 size = new Vec2(720, 1280);
            private float transparency = 0.0f;
            private int zIndex = 0;

            public String getName() { return name; }

            public void setName(@NonNull String newValue) {
                // Names of 1 to 50 characters pass; null, an empty name or a 51-character name
                // throws and keeps the old name.
                if (!validateSlotName(newValue)) {
                    throw new IllegalArgumentException("name must be between 1 and 50 characters in length");
                }
                name = newValue;
            }

            /** @return the slot size, in pixels. */
            public Vec2 getSize() {
                return size;
            }

            /**
             * 设置此插槽在广播中的目标大小，并停止跟随画布大小。
             */
            public void setSize(Vec2 newValue) {
                // The flag is cleared on every call, so any explicit size, even one equal to the
                // canvas, stops the slot from following the canvas size.
                matchCanvasSize = false;
                size = newValue;
            }

            /**
             * 设置此插槽在广播中的目标大小，并停止跟随画布大小。
             */
            public void setSize(int width, int height) {
                this.setSize(new Vec2(width, height));
            }

            public Vec2 getPosition() {
                return position;
            }

            /**
             * 此插槽距混合画布左上角的偏移量（以像素为单位）。
             */
            public void setPosition(@NonNull Vec2 newValue) {
                position = newValue;
            }

            /**
             * 如果插槽的输入图片与此值不匹配将如何处理图像。
             */
            public AspectMode getAspect() {
                return aspect;
            }

            /**
             * 如果插槽的输入图片与此值不匹配将如何处理图像。
             */
            public void setAspect(AspectMode newValue) {
                // Any explicit aspect, even the canvas's own mode, clears matchCanvasAspectMode.
                matchCanvasAspectMode = false;
                aspect = newValue;
            }

            /**
             * 间隙/小于画布的 alpha 混合插槽填充的 RGB 颜色和不透明度值。
             */
            public Vec4 getFillColor() {
                return fillColor;
            }

            /**
             * 间隙/小于画布的 alpha 混合插槽填充的 RGB 颜色和不透明度值。
             */
            public void setFillColor(@NonNull Vec4 newValue) {
                // Each of the four components must lie in 0..1 inclusive: (1, 0, 0, 0.5) passes,
                // while (1.2, 0, 0, 1) throws before fillColor changes.
                for (float f : newValue.asArray()) {
                    if (f < 0 || f > 1) {
                        throw new IllegalArgumentException("All elements in fillColor must be between 0 and 1");
                    }
                }

                fillColor = newValue;
            }

            /**
             * 此插槽数据的音量。 可能超过 1 以放大信号。缺省值为 1。
             */
            public float getGain() {
                return gain;
            }

            /**
             * 设置此插槽数据的音量。 可能超过 1 以放大信号。缺省值为 1。
             *
             * @param newValue 增益(范围为 0 到 2)
             */
            public void setGain(float newValue) {
                // Inclusive 0..2: 0 and 2 pass, while -0.1 or 2.01 throw and keep the old gain.
                if (newValue < 0 || newValue > 2) {
                    throw new IllegalArgumentException("Gain provided (" + newValue + ") must be between 0 and 2");
                }

                this.gain = newValue;
            }

            /**
             * 位置透明度。 0到1之间的值，其中1是完全透明。
             */
            public float getTransparency() {
                return transparency;
            }

            /**
             * 设置位置透明度。 0到1之间的值，其中1是完全透明。
             *
             * @param newValue 透明度（0 到 1 之间）
             */
            public void setTransparency(float newValue) {
                // Inclusive 0..1; an out-of-range value throws and the old value stays.
                if (newValue < 0 || newValue > 1) {
                    throw new IllegalArgumentException("transparency provided (" + newValue + ") must be between 0 and 1");
                }

                transparency = newValue;
            }

            public int getzIndex() {
                return zIndex;
            }

            public void setzIndex(int newVal) {
                // No range check, so negative values are stored as given.
                zIndex = newVal;
            }

            public Device.Descriptor.DeviceType getPreferredVideoInput() { return preferredVideoInput; }
            public void setPreferredVideoInput(Device.Descriptor.DeviceType newValue) { preferredVideoInput = newValue; }

            public Device.Descriptor.DeviceType getPreferredAudioInput() { return preferredAudioInput; }
            public void setPreferredAudioInput(Device.Descriptor.DeviceType newValue) { preferredAudioInput = newValue; }

            public Slot changing(@NonNull Builder<Slot> op) {
                // Runs op on this slot itself, not on a copy, and returns whatever op returns.
                return op.op(this);
            }

            public static Slot with(@NonNull Builder<Slot> op) {
                // op receives a slot holding every default value.
                final Slot obj = new Slot();
                return op.op(obj);
            }

            public boolean getMatchCanvasSize() { return matchCanvasSize; }
            public void setMatchCanvasSize(boolean newValue) {
                matchCanvasSize = newValue;
            }
            public boolean getMatchCanvasAspectMode() { return matchCanvasAspectMode; }
            public void setMatchCanvasAspectMode(boolean newValue) {
                matchCanvasAspectMode = newValue;
            }
            Slot() { }

            /**
             * Deep copy: fillColor, position and size get new vectors, while enums, the name and
             * the numbers are assigned directly.
             */
            Slot(Slot rhs) {
                aspect = rhs.aspect;
                fillColor = new Vec4(rhs.fillColor);
                gain = rhs.gain;
                matchCanvasAspectMode = rhs.matchCanvasAspectMode;
                matchCanvasSize = rhs.matchCanvasSize;
                name = rhs.name;
                position = new Vec2(rhs.position);
                preferredVideoInput = rhs.preferredVideoInput;
                preferredAudioInput = rhs.preferredAudioInput;
                size = new Vec2(rhs.size);
                transparency = rhs.transparency;
                zIndex = rhs.zIndex;
            }
        }

        /**
         * Public array that starts with one default slot; callers can replace it or its elements.
         */
        public Slot[] slots = {
                new Slot(),
        };

        Mixer(Mixer rhs) {
            // Each slot is copied through Slot(Slot), so editing a copied mixer's slots leaves the
            // source alone; an empty source gives an empty array.
            slots = new Slot[rhs.slots.length];
            for (int i = 0; i < rhs.slots.length; i++) {
                this.slots[i] = new Slot(rhs.slots[i]);
            }
            this.canvasAspectMode = rhs.canvasAspectMode;
        }
        Mixer() { }

        public Mixer changing(@NonNull Builder<Mixer> op) {
            // Like Slot.changing, this acts on this mixer rather than on a copy.
            return op.op(this);
        }

        public static Mixer with(@NonNull Builder<Mixer> op) {
            final Mixer obj = new Mixer();
            return op.op(obj);
        }
    }

    /**
     * 设备的网络设置。
     */
    public static class Network {
        /**
         * IPv6 stays off unless setUseIPv6(true) is called.
         */
        private boolean useIpv6 = false;

        /**
         * 设置是否使用 IPv6。
         *
         * @param enable 如果您的网络正在使用 IPv6，则为 true，否则为 false。
         */
        public void setUseIPv6(boolean enable) { useIpv6 = enable; }

        public boolean isUseIPv6() { return useIpv6; }
    }

    /**
     * Each configuration builds its own part instances, so two default configurations share no
     * state.
     */
    public Audio audio = new Audio();
    public Video video = new Video();
    public Mixer mixer = new Mixer();
    public Network network = new Network();
    public AutoReconnect autoReconnect = new AutoReconnect();

    /**
     * Chosen once per construction: DEBUG if Logging.isVerbose() returns true, otherwise ERROR;
     * the copy constructor then overwrites it with rhs's level.
     */
    public LogLevel logLevel = Logging.isVerbose() ? LogLevel.DEBUG : LogLevel.ERROR;

    /**
     * New audio, video, mixer, network and autoReconnect objects are built from rhs, so setter
     * calls on the copy's parts leave rhs unchanged.
     */
    BroadcastConfiguration(BroadcastConfiguration rhs) {
        this.audio = new Audio(rhs.audio);
        this.video = new Video(rhs.video);
        this.mixer = new Mixer(rhs.mixer);
        // network is the instance made by the field initializer; only its IPv6 flag is taken from
        // rhs.
        this.network.setUseIPv6(rhs.network.isUseIPv6());
        this.autoReconnect = new AutoReconnect(rhs.autoReconnect);
        logLevel = rhs.logLevel;
    }

    /** Default constructor loads currently set defaults. */
    public BroadcastConfiguration() {
    }

    /** Applies the operation to a copy of this configuration. */
    public BroadcastConfiguration changing(@NonNull Builder<BroadcastConfiguration> op) {
        // Unlike Mixer.changing and Slot.changing, this leaves the receiver untouched; the result
        // is whatever op returns.
        return op.op(new BroadcastConfiguration(this));
    }

    public static BroadcastConfiguration with(@NonNull Builder<BroadcastConfiguration> op) {
        // op starts from the defaults set by the field initializers.
        final BroadcastConfiguration obj = new BroadcastConfiguration();
        return op.op(obj);
    }

    /**
     * The only constant, and the Audio default.
     */
    private enum AudioCodec {
        AAC
    }

    public enum AudioSampleRate {
        RATE_8000(8000),
        RATE_16000(16000),
        RATE_22050(22050),
        RATE_24000(24000),
        RATE_32000(32000),
        RATE_44100(44100),
        RATE_48000(48000),
        RATE_88200(88200),
        RATE_96000(96000);

        /**
         * Rate in hertz, the same number as in each constant's name.
         */
        final int value;
        private AudioSampleRate(int value) {
            this.value = value;
        }
    }

    /**
     * null, the empty string and strings over 50 chars fail; length counts UTF-16 chars, so a
     * 50-char name passes and a 51-char name does not.
     */
    static boolean validateSlotName(String slotName) {
        return slotName != null && slotName.length() >= 1 && slotName.length() <= 50;
    }
}

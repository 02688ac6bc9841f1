package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

/**
 * @noinspection unused
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public class JitterBufferConfiguration {
    /**
     * Each factory returns a new instance, so compare presets rather than identity.
     */
    public static class JitterBufferDelay {
        /**
         * @noinspection DuplicatedCode
         */
        protected enum JitterBufferMinDelayPreset {
            /**
             * Values are explicit, so they do not depend on the order in which the constants are
             * declared.
             */
            DEFAULT(0),
            LOW(1),
            MEDIUM(2),
            HIGH(3),
            CUSTOM(4);

            public final int value;
            JitterBufferMinDelayPreset(int value) {
                this.value = value;
            }
        }

        /**
         * @noinspection unused
         */
        public static final JitterBufferDelay DEFAULT() { return new JitterBufferDelay(JitterBufferMinDelayPreset.DEFAULT); }
        /**
         * @noinspection unused
         */
        public static final JitterBufferDelay LOW() { return new JitterBufferDelay(JitterBufferMinDelayPreset.LOW); }
        /**
         * @noinspection unused
         */
        public static final JitterBufferDelay MEDIUM() { return new JitterBufferDelay(JitterBufferMinDelayPreset.MEDIUM); }
        /**
         * @noinspection unused
         */
        public static final JitterBufferDelay HIGH() { return new JitterBufferDelay(JitterBufferMinDelayPreset.HIGH); }
        /**
         * Nothing is validated here. CUSTOM(20000) builds, but setMinDelay rejects it.
         */
        public static final CustomJitterBufferDelay CUSTOM(final int delayInMS) { return new CustomJitterBufferDelay(delayInMS); }

        protected final JitterBufferMinDelayPreset preset;
        JitterBufferDelay(final JitterBufferMinDelayPreset preset) {
            this.preset = preset;
        }
    }

    /**
     * @noinspection unused
     */
    public static final class CustomJitterBufferDelay extends JitterBufferDelay {
        public final int delayInMS;

        /**
         * Constructs an initialized CustomJitterBufferDelay
         * @param delayInMS The minimum delay of the jitter buffer in MS
         */
        CustomJitterBufferDelay(final int delayInMS) {
            super(JitterBufferMinDelayPreset.CUSTOM);
            this.delayInMS = delayInMS;
        }
    }

    /**
     * Both bounds are inclusive: 0 and 10000 are accepted, -1 and 10001 throw.
     */
    private static final int MIN_JITTER_BUFFER_MIN_DELAY = 0; // 0 ms
    private static final int MAX_JITTER_BUFFER_MIN_DELAY = 10000; // 10000 ms (10s)

    /**
     * @noinspection unused
     */
    public JitterBufferDelay getMinDelay() { return minDelay; }

    /**
     * Sets the minimum delay for the jitter buffer, defaults to DEFAULT
     *
     * @see JitterBufferDelay
     *
     * @throws IllegalArgumentException The amount of time provided is too high or low (should be between 0 and 10k inclusive)
     *
     * @param minDelay The newly desired minimum delay
     */
    public void setMinDelay(@NonNull final JitterBufferDelay minDelay) {
        // Only custom delays are range-checked; preset delays are always stored.
        if (minDelay instanceof JitterBufferConfiguration.CustomJitterBufferDelay) {
            final var customMinDelay = (JitterBufferConfiguration.CustomJitterBufferDelay) minDelay;

            if (customMinDelay.delayInMS > MAX_JITTER_BUFFER_MIN_DELAY || customMinDelay.delayInMS < MIN_JITTER_BUFFER_MIN_DELAY)
                throw new IllegalArgumentException("minDelay provided (" + customMinDelay.delayInMS + ") must be between " + MIN_JITTER_BUFFER_MIN_DELAY + " and 10k");
        }

        this.minDelay = minDelay;
    }

    /**
     * Until setMinDelay is called, getMinDelay returns the DEFAULT preset.
     */
    private JitterBufferDelay minDelay = JitterBufferDelay.DEFAULT();
}

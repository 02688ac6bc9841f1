package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Configuration of the subscriber stream.
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public class SubscribeConfiguration {
    /**
     * Defaults: unity gain and multi-codec answers off.
     */
    private float initialGain = 1.0f;
    private boolean multiCodecAnswer = false;

    /**
     * Jitter buffer configuration.
     */
    public JitterBufferConfiguration jitterBuffer;

    /**
     * Subscriber simulcast configuration.
     */
    public SubscribeSimulcastConfiguration simulcast;

    /**
     * Both sub-configurations start with their own defaults, but the public fields can be
     * replaced, including with null.
     */
    public SubscribeConfiguration() {
        jitterBuffer = new JitterBufferConfiguration();
        simulcast = new SubscribeSimulcastConfiguration();
    }

    /**
     * Sets whether multi-codec answers are enabled. Defaults to false.
     * @param enable true to enable multi-codec answers
     */
    void setMultiCodecAnswer(boolean enable) { multiCodecAnswer = enable; }

    /**
     * Gets the initial gain for audio received from network.
     * @return The gain (0.0 minimum, 1.0 default, and 2.0 maximum).
     */
    public float getInitialGain() {
        return initialGain;
    }

    /**
     * Sets the initial gain for audio received from network.
     * @param gain The gain, clamped to between 0.0 and 2.0.
     */
    public void setInitialGain(float gain) {
        // Out-of-range gain is clamped rather than rejected: 3.5 becomes 2.0, and -1.0 becomes
        // 0.0.
        initialGain = Math.max(0.0f, Math.min(2.0f, gain));
    }
}

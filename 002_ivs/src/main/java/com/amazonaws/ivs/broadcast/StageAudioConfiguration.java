/*
 * Holds a stage's audio settings: a bitrate ceiling that defaults to 64000 and is range-checked
 * when set, a stereo flag that defaults to off, and echo-cancellation and noise-suppression
 * switches that both default to on.
 */
package com.amazonaws.ivs.broadcast;

public class StageAudioConfiguration {
    private int maxBitrate = 64000;
    private boolean stereo = false;
    private boolean enableEchoCancellation = true;
    private boolean enableNoiseSuppression = true;

    private static final int MIN_BITRATE = 12000;
    private static final int MAX_BITRATE = 128000;

    public int getMaxBitrate() { return maxBitrate; }
    public void setMaxBitrate(int maxBitrate) {
        // Both bounds are inclusive, so 12000 and 128000 are accepted, while 11999 or 128001 throw
        // and leave the previous value in place.
        if (maxBitrate > MAX_BITRATE || maxBitrate < MIN_BITRATE) {
            throw new IllegalArgumentException("bitrate provided (" + maxBitrate + ") must be between 12k and 128k");
        }
        this.maxBitrate = maxBitrate;
    }
    public boolean isStereo() { return stereo; }
    public void setStereo(boolean stereo) { this.stereo = stereo; }

    public boolean isNoiseSuppressionEnabled() { return enableNoiseSuppression; }
    public void enableNoiseSuppression(boolean enable) { enableNoiseSuppression = enable; }
    public boolean isEchoCancellationEnabled() { return enableEchoCancellation; }
    public void enableEchoCancellation(boolean enable) { enableEchoCancellation = enable; }
}

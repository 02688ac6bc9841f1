package com.amazonaws.ivs.broadcast;

import java.nio.ByteBuffer;

public abstract class AudioDevice extends Device {

    /**
     * AudioSource.configure sends format.ordinal() to native, so reordering or inserting constants
     * changes the value native receives.
     */
    public enum Format {
        INT16, INT16_PLANAR, FLOAT32, FLOAT32_PLANAR, INT32, INT32_PLANAR, FLOAT64, FLOAT64_PLANAR;
    }

    /**
     * This interface is invoked when the AudioDevice stats are updated.
     */
    public interface StatsCallback {
        /**
         * This method is called when the AudioDevice stats are updated.
         * @param peakLevel Peak value of the audio buffer.
         * @param rmsLevel Root mean square of the audio buffer.
         */
        void op(float peakLevel, float rmsLevel);
    }

    /**
     * AudioSource unboxes this value into a native float parameter, so passing null there throws
     * NullPointerException.
     */
    public abstract void setGain(Float gain);

    /**
     * Config method used to set Audio Configuration of the Audio Device.
     * @param channels Number of audio channels
     * @param sampleRate See {@link BroadcastConfiguration.AudioSampleRate}
     * @param format Audio encoding format. See {@link AudioDevice.Format}
     */
    abstract void configure(int channels, BroadcastConfiguration.AudioSampleRate sampleRate, Format format);


    /**
     * Appends audio data.
     * @param audioBuffer A direct {@link ByteBuffer} with audio data
     * @param size Size of the audio buffer in bytes
     * @param presentationTimeUs timestamp of the audio buffer in microseconds
     * @return Result of the append, or -1 if error
     */
    public abstract int appendBuffer(ByteBuffer audioBuffer, long size, long presentationTimeUs);

    /**
     * Sets the callback that receives the stats of this device.
     */
    public abstract void setStatsCallback(StatsCallback statsCallback);
}

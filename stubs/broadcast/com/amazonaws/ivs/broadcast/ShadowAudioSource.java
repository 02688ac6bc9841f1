/*
 * Stand-in for the broadcast core's natives declared in AudioSource (see BroadcastCore): the
 * configuration and gain of an audio device, and the samples appended to it, whose peak and RMS
 * (of the samples as scaled to -1..1, times the gain) go to the device's stats callback and to a
 * Stage publishing the device (StageServer). The samples are not mixed or encoded.
 */
package com.amazonaws.ivs.broadcast;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(value = AudioSource.class, isInAndroidSdk = false)
public class ShadowAudioSource {
    @RealObject
    private AudioSource realObject;
    private AudioDevice.Format format = AudioDevice.Format.INT16;
    private float gain = 1;
    private boolean statsActive;

    @Implementation
    protected void setGain(long handle, float value) {
        gain = value;
    }

    @Implementation
    protected void setConfiguration(long handle, int channels, int sampleRate, int format) {
        this.format = AudioDevice.Format.values()[format];
    }

    @Implementation
    protected void setStatsCallbackHint(long handle, boolean active) {
        statsActive = active;
    }

    @Implementation
    protected int appendBuffer(long handle, ByteBuffer audioBuffer, long size, long presentationTimeUs) {
        ByteBuffer samples = audioBuffer.duplicate().order(ByteOrder.nativeOrder());
        samples.clear();
        int width = format.name().startsWith("INT16") ? 2 : format.name().startsWith("FLOAT64") ? 8 : 4;
        int count = (int) (size / width);
        double peak = 0;
        double sum = 0;
        for (int i = 0; i < count; i++) {
            double sample = gain * sample(samples, i * width);
            peak = Math.max(peak, Math.abs(sample));
            sum += sample * sample;
        }
        if (count > 0) {
            StageServer.audio(handle, size, (float) peak, (float) Math.sqrt(sum / count));
        }
        if (statsActive && count > 0) {
            ReflectionHelpers.callInstanceMethod(AudioSource.class, realObject, "onStats",
                    from(float.class, (float) peak), from(float.class, (float) Math.sqrt(sum / count)));
        }
        return (int) size;
    }

    private double sample(ByteBuffer samples, int at) {
        switch (format) {
            case INT16:
            case INT16_PLANAR:
                return samples.getShort(at) / 32768.0;
            case INT32:
            case INT32_PLANAR:
                return samples.getInt(at) / 2147483648.0;
            case FLOAT64:
            case FLOAT64_PLANAR:
                return samples.getDouble(at);
            default:
                return samples.getFloat(at);
        }
    }
}

/*
 * Exposes a native participant audio source, addressed by a handle fixed at construction, as an
 * AudioDevice. Gain changes and stats-callback hints go to native methods with that handle, and
 * stats come back through onStats to reach the registered callback on the main thread. After
 * invalidate, setGain no longer reaches native code; appendBuffer always throws, and configure,
 * open and setRotation do nothing.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;

class ParticipantAudioSource extends AudioDevice {
    private final Device.Descriptor descriptor;
    private final String tag;
    /**
     * Guards valid so that setGain and invalidate never interleave: once invalidate returns, no
     * further gain reaches the native handle.
     */
    private final Object validLock = new Object();
    private boolean valid;
    private long handle;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object statsCallbackLock = new Object();
    private AudioDevice.StatsCallback statsCallback;

    private ParticipantAudioSource(Device.Descriptor descriptor, Context context, String tag, long handle) {
        this.descriptor = descriptor;
        this.tag = tag;
        this.handle = handle;
        this.valid = true;
    }

    @Override
    public void setGain(Float gain) {
        synchronized (validLock) {
            if(!this.valid) {
                return;
            }
            // The Float is unboxed here, so a null gain throws NullPointerException while the
            // source is still valid.
            setGainImpl(this.handle, gain);
        }
    }

    @Override
    public int appendBuffer(ByteBuffer buffer, long sampleRate, long timestampUs) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("appendBuffer is not supported for participant audio sources.");
    }

    @Override
    public void setStatsCallback(AudioDevice.StatsCallback callback) {
        synchronized (statsCallbackLock) {
            this.statsCallback = callback;
            setStatsCallbackHint(this.handle, callback != null);
        }
    }

    private void onStats(float peak, float rms) {
        // Posted to the main looper, so the callback runs on the main thread; the callback is read
        // under the lock when the post runs, so one cleared to null in the meantime is skipped.
        mainHandler.post(() -> {
            synchronized (statsCallbackLock) {
                if (statsCallback != null) {
                    statsCallback.op(peak, rms);
                }
            }
        });
    }

    @Override
    void configure(int streamOffset, BroadcastConfiguration.AudioSampleRate sampleRate, Format format) { }

    @Override
    void open() { }

    @Override
    void invalidate() {
        synchronized (validLock) {
            this.valid = false;
        }
    }

    @Override
    long getHandle() {
        return this.handle;
    }

    @Override
    void setRotation(float rotationDeg) { }

    @Override
    public Device.Descriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public boolean isValid() {
        synchronized (validLock) {
            return valid;
        }
    }

    @Override
    public String getTag() {
        return tag;
    }

    private native void setGainImpl(long handle, float gain);

    private native void setStatsCallbackHint(long handle, boolean set);
}

/*
 * Captures other apps' media, game and unknown-usage playback through a media projection and feeds
 * it to the native side as stereo 32-bit float PCM at 48 kHz. The constructor builds the
 * AudioRecord, reports the format with setConfiguration and starts a dedicated thread. That thread
 * reads one 20 ms block per iteration and passes it to appendBuffer with a running timestamp. The
 * running flag and every read share one fair lock, and invalidate clears the flag before stopping
 * the recorder and releasing the projection.
 */
package com.amazonaws.ivs.broadcast;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

@RequiresApi(api = Build.VERSION_CODES.Q)
class SystemAudioSource extends AudioSource
{
    private static final int SampleRate = 48000;
    private static final int SampleCount = 960; // samples per channel
    private static final int ChannelCount = 2;
    /**
     * 960 samples × 2 channels × 4 bytes = 7680 bytes, exactly one read's worth.
     */
    private static final int BufferSize = SampleCount * ChannelCount * 4; // 4 bytes per 32-bit float sample
    /**
     * 960 samples at 48000 Hz is 20 ms, so each read advances pts by 20000 µs.
     */
    private static final long BufferTime = 20000L; // duration of one buffer in microseconds
    private static final int BufferCount = 3;

    @Override
    void invalidate() {
        // Terminate buffering thread.
        setRunning(false);
        try {
            if (recordThread.isAlive()) {
                recordThread.join(1000);
            }
        } catch (Exception e) {
            Logging.e(e.toString());
        }
        if(record != null) {
            record.stop();
            record = null;
        }
        if (projection != null) {
            projection.release();
            projection = null;
        }
        super.invalidate();
    }

    @Override
    public Device.Descriptor getDescriptor() {
        Device.Descriptor descriptor = super.getDescriptor();
        descriptor.type = Device.Descriptor.DeviceType.SYSTEM_AUDIO;
        descriptor.friendlyName = "System Audio Source";
        return descriptor;
    }

    SystemAudioSource(
            @NonNull MediaProjection projection,
            @NonNull String id,
            long handle)
    {
        super(id, handle);

        // The retained projection is released in invalidate.
        this.projection = projection.retain();

        AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(projection.getProjection())
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build();

        record = new AudioRecord.Builder()
                .setAudioPlaybackCaptureConfig(config)
                .setBufferSizeInBytes(BufferSize)
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                        .setSampleRate(SampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                        .build())
                .build();

        // Tells the native side to expect two channels of FLOAT32 at 48 kHz, matching the
        // AudioRecord format built above.
        setConfiguration(handle, ChannelCount, SampleRate, AudioDevice.Format.FLOAT32.ordinal());

        startRecording();
    }

    private void startRecording()
    {
        record.startRecording();

        // running must be true before the thread starts, otherwise its first check returns at
        // once.
        setRunning(true);
        recordThread.start();
    }

    private void setRunning(boolean running)
    {
        runningLock.lock();
        this.running = running;
        runningLock.unlock();
    }

    private final Thread recordThread = new Thread(new Runnable() {
        @Override
        public void run() {
            ByteBuffer[] buffer = new ByteBuffer[BufferCount];
            int currentBuffer = 0;
            for (int i = 0; i < BufferCount; ++i) {
                buffer[i] = ByteBuffer.allocateDirect(BufferSize);
            }

            while (true) {
                try {
                    // The lock is fair, so a setRunning call waiting here gets it when an
                    // iteration ends instead of this loop reacquiring it straight away.
                    runningLock.lock();
                    if (!running)
                        return;

                    int length = SampleCount * ChannelCount * 4;
                    // Blocks until a full 7680-byte block arrives; result is the number of bytes
                    // read or a negative error code.
                    int result = record.read(buffer[currentBuffer], length, AudioRecord.READ_BLOCKING);

                    if (result > 0) {
                        appendBuffer(handle, buffer[currentBuffer], result, pts);
                    } else if (result == AudioRecord.ERROR_DEAD_OBJECT) {
                        Logging.d("AudioRecord object has completed");
                        return;
                    } else {
                        // Other errors are only logged and the loop keeps reading.
                        Logging.e("Audio error " + result);
                    }
                    // Rotates 0, 1, 2, 0 so each buffer is reused only every third read; pts
                    // advances even after an error, keeping timestamps on the 20 ms grid.
                    currentBuffer = (currentBuffer + 1) % BufferCount;
                    pts += BufferTime;
                } finally {
                    runningLock.unlock();
                }
            }
        }
    }, "AudioRecorder Thread");

    private AudioRecord record;
    private MediaProjection projection;

    private boolean running;
    private long pts = 0;
    private final ReentrantLock runningLock = new ReentrantLock(true);
}

/*
 * Host stand-in (system audio): the playback capture that an AudioRecord built on a media
 * projection records, which Robolectric has no audio policy service for. The record reads silence
 * in the record's format at the pace it would play: nothing is captured.
 */
package com.amazonaws.ivs.broadcast;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

@Implements(AudioRecord.Builder.class)
public class ShadowHostAudioCapture {
    @RealObject
    private AudioRecord.Builder realObject;

    @Implementation
    protected AudioRecord buildAudioPlaybackCaptureRecord() {
        AudioFormat format = ReflectionHelpers.getField(realObject, "mFormat");
        int size = ReflectionHelpers.getField(realObject, "mBufferSizeInBytes");
        int bytesPerSecond = format.getSampleRate() * format.getChannelCount() * AudioFormat.getBytesPerSample(format.getEncoding());
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInBytes * 1000L / bytesPerSecond);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        return new AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, format.getSampleRate(), format.getChannelMask(), format.getEncoding(), size);
    }
}

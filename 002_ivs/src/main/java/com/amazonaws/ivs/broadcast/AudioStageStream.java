package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

/** Audio input stream for consuming audio from a remote participant using real-time APIs.  */
@RequiresApi(api = Build.VERSION_CODES.P)
public class AudioStageStream extends RemoteStageStream {

    /**
     * Only the participant id is known here. The other ParticipantInfo fields are filled with an
     * empty string and false flags.
     */
    private AudioStageStream(@NonNull Device device, String participantId) {
        super(device, new ParticipantInfo(participantId,"", false, false, false), Type.AUDIO);
    }

    /** Gets the {@link ImagePreviewView} used to preview the audio stream. Always null.
     * @return null
     */
    @Override
    public ImagePreviewView getPreviewTextureView() {
        verifyOnHandler();
        return null;
    }

    /** Gets the {@link ImagePreviewSurfaceTarget} used to preview the audio stream. Always null.
     * @return null
     */
    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget() {
        verifyOnHandler();
        return null;
    }

    /** Gets the {@link ImagePreviewSurfaceView} used to preview the audio stream. Always null.
     * @return null
     */
    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView() {
        verifyOnHandler();
        return null;
    }

    /**
     * Set a callback that receives the audio stats of the remote participant's audio source.
     * @param statsCallback Callback that contains a peak and an RMS value for the audio buffer.
     */
    public void setStatsCallback(AudioDevice.StatsCallback statsCallback) {
        // The callback is applied on the stream's handler.
        runOnHandlerIfNeeded(() -> {
            // The cast assumes the device is a ParticipantAudioSource. Any other Device subclass
            // throws ClassCastException inside the handler task.
            ParticipantAudioSource audioSource = (ParticipantAudioSource)getDevice();
            audioSource.setStatsCallback(statsCallback);
        });
    }
}

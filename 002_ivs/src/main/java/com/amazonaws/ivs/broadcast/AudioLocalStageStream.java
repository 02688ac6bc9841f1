package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

/** Audio input stream to send to a real-time session.  */
@RequiresApi(api = Build.VERSION_CODES.P)
public class AudioLocalStageStream extends LocalStageStream {

    /** Constructor.
     * @param device Input audio source, typically microphone
     */
    public AudioLocalStageStream(@NonNull Device device) {
        // A null config is forwarded unchanged to the two-argument constructor.
        this(device, null);
    }

    /** Constructor.
     * @param device Input audio source, typically microphone
     * @param config Audio configuration used during publish
     */
    public AudioLocalStageStream(@NonNull Device device, @Nullable StageAudioConfiguration config) {
        super(device, null, config, StageStream.Type.AUDIO);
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
     * Set a callback that receives the audio stats of the underlying audio source.
     * @param statsCallback Callback that contains a peak and an RMS value for the audio buffer.
     */
    public void setStatsCallback(AudioDevice.StatsCallback statsCallback) {
        runOnHandlerIfNeeded(() -> {
            // The cast assumes the device is an AudioSource. Any other Device subclass throws
            // ClassCastException inside the handler task.
            AudioSource audioSource = (AudioSource) getDevice();
            audioSource.setStatsCallback(statsCallback);
        });
    }

    @Override
    public void setMuted(boolean isMuted) {
        runOnHandlerIfNeeded(() -> {
            long localStageStreamHandle = getHandle();
            // A handle of 0 means no native stream exists yet. The native mute call is skipped,
            // but the muted flag is still recorded below.
            if (localStageStreamHandle != 0) {
                if (isMuted) {
                    muteLocalAudioImpl(localStageStreamHandle);
                } else {
                    unmuteLocalAudioImpl(localStageStreamHandle);
                }
            }
            // Runs whether or not the native call happened, so the stored state always follows the
            // last request.
            setMutedInternal(isMuted);
        });
    }

    private native void muteLocalAudioImpl(long stageStreamHandle);

    private native void unmuteLocalAudioImpl(long stageStreamHandle);
}

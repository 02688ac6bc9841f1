/*
 * Describes one remote participant's audio or video feed as a surface-backed device, identified by
 * a descriptor built in createParticipantDescriptor. getDescriptor and getParticipantId both read
 * that descriptor, and the participant ID is its deviceId. Peak and RMS stats are passed to an
 * optional callback on the main thread.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;

/**
 * Intermediate representation of participant devices
 */
class ParticipantSource extends SurfaceSource {
    @Override
    public Device.Descriptor getDescriptor() {
        return deviceDescriptor;
    }

    /**
     * Get the participant ID
     *
     * @return the identifier for the participant associated with this device
     */
    public String getParticipantId() {
        Device.Descriptor descriptor = deviceDescriptor;
        return descriptor.deviceId;
    }

    /**
     * Set the callback for stats
     *
     * @param statsCallback the callback that is called with the current peak and RMS.
     */
    public void setStatsCallback(final AudioDevice.StatsCallback statsCallback) {
        this.statsCallback = statsCallback;
    }

    private void onStats(float peak, float rms) {
        // The callback is read into a local once, so a concurrent setStatsCallback(null) cannot
        // null it between the check and the posted lambda.
        AudioDevice.StatsCallback callback = this.statsCallback;
        if (callback != null && mainHandler != null) {
            // Posting to the main-looper handler runs the callback on the main thread rather than
            // the calling thread.
            mainHandler.post(() -> callback.op(peak, rms));
        }
    }

    private ParticipantSource(Device.Descriptor descriptor, Context context, Surface surface,
                              SurfaceTexture outputTexture, Handler frameHandler, String configurationJson, long nativeHandle) {
        super(context, surface, outputTexture, frameHandler, configurationJson, nativeHandle);
        this.deviceDescriptor = descriptor;
        this.handler = frameHandler;
        // Unlike frameHandler, this handler is tied to the context's main looper and is used only
        // for stats delivery.
        this.mainHandler = new Handler(context.getMainLooper());
    }

    static Device.Descriptor createParticipantDescriptor(String stageArn, String participantId, boolean isAudio) {
        // Exactly one stream type: PCM for audio, IMAGE for video.
        Device.Descriptor.StreamType[] streams = {isAudio ? Device.Descriptor.StreamType.PCM : Device.Descriptor.StreamType.IMAGE};

        Device.Descriptor descriptor = new Device.Descriptor();
        descriptor.deviceId = participantId;
        // For example, participantId "p1" with isAudio true gives "webrtc_source:p1:audio" and the
        // friendly name "Participant p1 (Audio)".
        descriptor.urn = "webrtc_source:" + participantId + ":" + (isAudio ? "audio" : "video");
        descriptor.stageArn = stageArn;
        descriptor.streams = streams;
        descriptor.position = Device.Descriptor.Position.UNKNOWN;
        descriptor.friendlyName = String.format("Participant %s (%s)", participantId, isAudio ? "Audio" : "Video");
        descriptor.type = isAudio ? Device.Descriptor.DeviceType.USER_AUDIO : Device.Descriptor.DeviceType.USER_IMAGE;

        return descriptor;
    }

    /**
     * Null until setStatsCallback is called; onStats drops stats while it is null.
     */
    private AudioDevice.StatsCallback statsCallback;
    private final Device.Descriptor deviceDescriptor;
    private Handler handler;
    private Handler mainHandler;
}

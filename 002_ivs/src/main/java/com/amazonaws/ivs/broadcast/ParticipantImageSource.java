/*
 * Wraps a participant image source as a SurfaceSource and builds the descriptors that identify
 * participant audio and video sources. getParticipantId returns the descriptor's deviceId, which
 * createParticipantDescriptor sets to the participant id.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.os.Handler;

/**
 * Wrapper for the participant image device. This class can't be instantiated by the user.
 */
class ParticipantImageSource extends SurfaceSource {

    private final Device.Descriptor deviceDescriptor;
    private Handler handler;

    /**
     * Private, so no code outside this class can construct one.
     */
    private ParticipantImageSource(Device.Descriptor descriptor, Context ctx, Handler handler, String tag, long handle) {
        super(ctx, null, null, handler, tag, handle, false);
        this.deviceDescriptor = descriptor;
        this.handler = handler;
    }

    @Override
    public Device.Descriptor getDescriptor() {
        return deviceDescriptor;
    }

    public String getParticipantId() {
        return deviceDescriptor.deviceId;
    }

    static Device.Descriptor createParticipantDescriptor(String stageArn, String participantId, boolean hasAudio) {
        // Each descriptor carries exactly one stream type: PCM for audio, IMAGE for video.
        Device.Descriptor.StreamType[] streams = new Device.Descriptor.StreamType[]{ hasAudio ? Device.Descriptor.StreamType.PCM : Device.Descriptor.StreamType.IMAGE };
        Device.Descriptor desc = new Device.Descriptor();
        desc.deviceId = participantId;
        // For participant "p1" with hasAudio true this gives urn "webrtc_source:p1:audio",
        // friendlyName "Participant p1 (Audio)" and type USER_AUDIO.
        desc.urn = "webrtc_source:" + participantId + ":" + (hasAudio ? "audio" : "video");
        desc.stageArn = stageArn;
        desc.streams = streams;
        desc.position = Device.Descriptor.Position.UNKNOWN;
        desc.friendlyName = String.format("Participant %s (%s)", participantId, hasAudio ? "Audio" : "Video");
        desc.type = hasAudio ? Device.Descriptor.DeviceType.USER_AUDIO : Device.Descriptor.DeviceType.USER_IMAGE;
        return desc;
    }
}

package com.amazonaws.ivs.broadcast;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Holds one rendered frame's width and height and the messages embedded in it;
 * ImageDevice.FrameCallback.onFrame receives these objects.
 */
public class ImageDeviceFrame {
    public final @NonNull
    BroadcastConfiguration.Vec2 size;
    public final @NonNull
    List<ImageFrameMessage> embeddedMessages;

    ImageDeviceFrame(float width, float height, @NonNull List<ImageFrameMessage> embeddedMessagesIn) {
        this.size = new BroadcastConfiguration.Vec2(width, height);
        // Stores the caller's list by reference, so later changes the creator makes to that list
        // show through this frame.
        this.embeddedMessages = embeddedMessagesIn;
    }
}

package com.amazonaws.ivs.broadcast;

/**
 * A video codec, identified by its name (for example "H264").
 */
public class VideoCodec {
    public final String name;

    VideoCodec(String name) {
        this.name = name;
    }
}

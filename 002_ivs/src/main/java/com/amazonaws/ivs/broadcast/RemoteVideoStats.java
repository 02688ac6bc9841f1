/*
 * Holds one immutable snapshot of receive-side statistics for a remote video track: network
 * quality, packet and byte counts, jitter-buffer timings, frame counts, firCount and pliCount,
 * pauses and freezes, retransmissions, frame size, frame rate and MIME type. Every field is public
 * and final, and only same-package code can construct one.
 */
package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Requires Android API level 28 (P) or above.
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public class RemoteVideoStats {
    public final QualityStats.NetworkQuality networkQuality;
    public final long nackCount;
    public final long packetsReceived;
    public final long packetsLost;
    public final long packetsDiscarded;

    public final long bytesReceived;
    public final long headerBytesReceived;
    /**
     * jitterBufferDelay, totalPausesDuration and totalFreezesDuration are boxed Double, unlike the
     * other doubles. The constructor autoboxes primitive doubles into them, so objects built here
     * never hold null in those fields.
     */
    public final Double jitterBufferDelay;
    public final double jitterBufferTargetDelay;
    public final double jitterBufferMinimumDelay;
    public final long jitterBufferEmittedCount;
    public final long framesReceived;
    public final long framesDecoded;
    public final long keyFramesDecoded;
    public final long framesDropped;
    public final long firCount;
    public final long pliCount;
    public final long pauseCount;
    public final Double totalPausesDuration;
    public final long freezeCount;
    public final Double totalFreezesDuration;
    public final long retransmittedBytesReceived;
    public final long retransmittedPacketsReceived;
    public final long frameWidth;
    public final long frameHeight;
    public final double framesPerSecond;
    /**
     * Stored as given; a null value is not rejected.
     */
    public final String mime;

    /**
     * Parameter order differs from field order: the retransmitted packet count follows
     * packetsReceived and the retransmitted byte count follows bytesReceived, while those fields
     * sit near the end. With this many long and double parameters, a call site that passes them in
     * field order still compiles but stores wrong values.
     */
    RemoteVideoStats(final QualityStats.NetworkQuality networkQuality,
                     final long nackCount,
                     final long packetsReceived,
                     final long retransmittedPacketsReceived,
                     final long packetsLost,
                     final long packetsDiscarded,
                     final long bytesReceived,
                     final long retransmittedBytesReceived,
                     final long headerBytesReceived,
                     final double jitterBufferDelay,
                     final double jitterBufferTargetDelay,
                     final double jitterBufferMinimumDelay,
                     final long jitterBufferEmittedCount,
                     final long framesReceived,
                     final long framesDecoded,
                     final long keyFramesDecoded,
                     final long framesDropped,
                     final long firCount,
                     final long pliCount,
                     final long pauseCount,
                     final double totalPausesDuration,
                     final long freezeCount,
                     final double totalFreezesDuration,
                     final long frameWidth,
                     final long frameHeight,
                     final double framesPerSecond,
                     final String mime) {
        // Assignments follow the parameter order, not the declaration order, so check both lists
        // when adding a field.
        this.networkQuality = networkQuality;
        this.nackCount = nackCount;
        this.packetsReceived = packetsReceived;
        this.retransmittedPacketsReceived = retransmittedPacketsReceived;
        this.packetsLost = packetsLost;
        this.packetsDiscarded = packetsDiscarded;
        this.bytesReceived = bytesReceived;
        this.retransmittedBytesReceived = retransmittedBytesReceived;
        this.headerBytesReceived = headerBytesReceived;
        // Autoboxing to Double happens here and in the two duration assignments below.
        this.jitterBufferDelay = jitterBufferDelay;
        this.jitterBufferTargetDelay = jitterBufferTargetDelay;
        this.jitterBufferMinimumDelay = jitterBufferMinimumDelay;
        this.jitterBufferEmittedCount = jitterBufferEmittedCount;
        this.framesReceived = framesReceived;
        this.framesDecoded = framesDecoded;
        this.keyFramesDecoded = keyFramesDecoded;
        this.framesDropped = framesDropped;
        this.firCount = firCount;
        this.pliCount = pliCount;
        this.pauseCount = pauseCount;
        this.totalPausesDuration = totalPausesDuration;
        this.freezeCount = freezeCount;
        this.totalFreezesDuration = totalFreezesDuration;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.framesPerSecond = framesPerSecond;
        this.mime = mime;
    }
}

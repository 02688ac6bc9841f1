/*
 * Holds one immutable snapshot of receive-side statistics for a remote audio track: network
 * quality, packet and byte counts, jitter-buffer timings, sample and concealment counts,
 * retransmissions, audio level and MIME type. All fields are public and final, and only code in
 * the same package can construct one.
 */
package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Requires Android API level 28 (P) or above.
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public class RemoteAudioStats {
    /**
     * Uses the five-level QualityStats.NetworkQuality scale, from EXCELLENT down to DOWN.
     */
    public final QualityStats.NetworkQuality networkQuality;
    public final long nackCount;
    public final long packetsReceived;
    public final long packetsLost;
    public final long packetsDiscarded;
    public final long bytesReceived;
    public final long headerBytesReceived;
    public final double jitterBufferDelay;
    public final double jitterBufferTargetDelay;
    public final double jitterBufferMinimumDelay;
    public final long jitterBufferEmittedCount;
    public final long totalSamplesReceived;
    public final long concealedSamples;
    public final long silentConcealedSamples;
    public final long concealmentEvents;

    public final long insertedSamplesForDeceleration;
    public final long removedSamplesForAcceleration;

    public final long retransmittedBytesReceived;
    public final long retransmittedPacketsReceived;

    /**
     * Stored as a raw double; no range is enforced here.
     */
    public final double audioLevel;

    public final String mime;

    /**
     * Parameters follow the field declaration order exactly. Nineteen of them are long or double,
     * so swapping two at a call site still compiles but stores values in the wrong fields. A new
     * field needs a matching parameter in the same place.
     */
    RemoteAudioStats(final QualityStats.NetworkQuality networkQuality,
                     final long nackCount,
                     final long packetsReceived,
                     final long packetsLost,
                     final long packetsDiscarded,
                     final long bytesReceived,
                     final long headerBytesReceived,
                     final double jitterBufferDelay,
                     final double jitterBufferTargetDelay,
                     final double jitterBufferMinimumDelay,
                     final long jitterBufferEmittedCount,
                     final long totalSamplesReceived,
                     final long concealedSamples,
                     final long silentConcealedSamples,
                     final long concealmentEvents,
                     final long insertedSamplesForDeceleration,
                     final long removedSamplesForAcceleration,
                     final long retransmittedBytesReceived,
                     final long retransmittedPacketsReceived,
                     final double audioLevel,
                     final String mime) {
        // Plain copies with no checks: a null networkQuality or mime is stored as given, and
        // negative counts are not rejected.
        this.networkQuality = networkQuality;
        this.nackCount = nackCount;
        this.packetsReceived = packetsReceived;
        this.packetsLost = packetsLost;
        this.packetsDiscarded = packetsDiscarded;
        this.bytesReceived = bytesReceived;
        this.headerBytesReceived = headerBytesReceived;
        this.jitterBufferDelay = jitterBufferDelay;
        this.jitterBufferTargetDelay = jitterBufferTargetDelay;
        this.jitterBufferMinimumDelay = jitterBufferMinimumDelay;
        this.jitterBufferEmittedCount = jitterBufferEmittedCount;
        this.totalSamplesReceived = totalSamplesReceived;
        this.concealedSamples = concealedSamples;
        this.silentConcealedSamples = silentConcealedSamples;
        this.concealmentEvents = concealmentEvents;
        this.insertedSamplesForDeceleration = insertedSamplesForDeceleration;
        this.removedSamplesForAcceleration = removedSamplesForAcceleration;
        this.retransmittedBytesReceived = retransmittedBytesReceived;
        this.retransmittedPacketsReceived = retransmittedPacketsReceived;
        this.audioLevel = audioLevel;
        this.mime = mime;
    }
}

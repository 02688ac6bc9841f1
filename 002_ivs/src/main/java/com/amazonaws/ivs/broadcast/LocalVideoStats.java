/*
 * Immutable snapshot of video sending statistics, built by a package-private constructor that
 * copies twenty-six values into public final fields. Its first eight fields match LocalAudioStats
 * in name, type and order; the rest cover encoding, quality limitation, frame size and rate, the
 * active flag, rid and MIME type.
 */
package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.P)
public class LocalVideoStats {

    /**
     * Arguments are positional and many share the long type, so swapping two neighbouring counters
     * still compiles; callers must pass them in exactly this order, and adding a field means
     * changing the parameter list, the assignments and every caller together.
     */
    LocalVideoStats(
            QualityStats.NetworkQuality networkQuality,
            long nackCount,
            long packetsSent,
            long retransmittedPacketsSent,
            long bytesSent,
            long headerBytesSent,
            long retransmittedBytesSent,
            long totalPacketSendDelay,
            long firCount,
            long pliCount,
            long framesEncoded,
            long keyFramesEncoded,
            long totalEncodeTime,
            long totalEncodedBytesTarget,
            long framesSent,
            long hugeFramesSent,
            String qualityLimitationReason,
            long qualityLimitationResolutionChanges,
            double qualityLimitationCpuDuration,
            double qualityLimitationBandwidthDuration,
            boolean active,
            long frameWidth,
            long frameHeight,
            double framesPerSecond,
            String rid,
            String mime) {
        // Copies each argument as given: there are no range checks, and null strings or a null
        // quality value are stored as null.
        this.networkQuality = networkQuality;
        this.nackCount = nackCount;
        this.packetsSent = packetsSent;
        this.retransmittedPacketsSent = retransmittedPacketsSent;
        this.bytesSent = bytesSent;
        this.headerBytesSent = headerBytesSent;
        this.retransmittedBytesSent = retransmittedBytesSent;
        this.totalPacketSendDelay = totalPacketSendDelay;
        this.firCount = firCount;
        this.pliCount = pliCount;
        this.framesEncoded = framesEncoded;
        this.keyFramesEncoded = keyFramesEncoded;
        this.totalEncodeTime = totalEncodeTime;
        this.totalEncodedBytesTarget = totalEncodedBytesTarget;
        this.framesSent = framesSent;
        this.hugeFramesSent = hugeFramesSent;
        this.qualityLimitationReason = qualityLimitationReason;
        this.qualityLimitationResolutionChanges = qualityLimitationResolutionChanges;
        this.qualityLimitationCpuDuration = qualityLimitationCpuDuration;
        this.qualityLimitationBandwidthDuration = qualityLimitationBandwidthDuration;
        this.active = active;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.framesPerSecond = framesPerSecond;
        this.rid = rid;
        this.mime = mime;
    }

    public final QualityStats.NetworkQuality networkQuality;
    public final long nackCount;
    public final long packetsSent;
    public final long retransmittedPacketsSent;
    public final long bytesSent;
    public final long headerBytesSent;
    public final long retransmittedBytesSent;
    public final long totalPacketSendDelay;
    public final long firCount;
    public final long pliCount;
    public final long framesEncoded;
    public final long keyFramesEncoded;
    public final long totalEncodeTime;
    public final long totalEncodedBytesTarget;
    public final long framesSent;
    public final long hugeFramesSent;
    /**
     * The reason is kept as free text rather than an enum, so readers compare strings and must
     * allow for null.
     */
    public final String qualityLimitationReason;
    public final long qualityLimitationResolutionChanges;
    /**
     * The two duration fields and framesPerSecond are doubles, unlike the long counters, so they
     * can hold fractional values.
     */
    public final double qualityLimitationCpuDuration;
    public final double qualityLimitationBandwidthDuration;
    public final boolean active;
    /**
     * Width and height are longs and are not checked against each other or against zero.
     */
    public final long frameWidth;
    public final long frameHeight;
    public final double framesPerSecond;
    public final String rid;
    public final String mime;
}

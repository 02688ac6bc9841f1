/*
 * Immutable snapshot of audio sending statistics: the package-private constructor copies a network
 * quality rating, seven long counters and a MIME string into public final fields, so code outside
 * the package can read a snapshot but not create or change one.
 */
package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.P)
public class LocalAudioStats {

    /**
     * Stores every argument as given, with no range or null checks, so a null quality or MIME
     * string reaches readers unchanged.
     */
    LocalAudioStats(
            QualityStats.NetworkQuality networkQuality,
            long nackCount,
            long packetsSent,
            long retransmittedPacketsSent,
            long bytesSent,
            long headerBytesSent,
            long retransmittedBytesSent,
            long totalPacketSendDelay,
            String mime) {

        this.networkQuality = networkQuality;
        this.nackCount = nackCount;
        this.packetsSent = packetsSent;
        this.retransmittedPacketsSent = retransmittedPacketsSent;
        this.bytesSent = bytesSent;
        this.headerBytesSent = headerBytesSent;
        this.retransmittedBytesSent = retransmittedBytesSent;
        this.totalPacketSendDelay = totalPacketSendDelay;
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
    public final String mime;
}

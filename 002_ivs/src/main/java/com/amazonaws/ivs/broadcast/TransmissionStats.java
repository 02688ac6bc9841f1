/*
 * Immutable snapshot of send statistics. The constructor keeps the two bitrates and round-trip
 * time as given, and maps the quality and health scores onto five-level enums by thresholds at
 * 0.75, 0.5, 0.25 and 0.
 */
package com.amazonaws.ivs.broadcast;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

public class TransmissionStats {
    TransmissionStats(double measuredBitrate, double recommendedBitrate, double roundTripTime, double broadcastQuality, double networkHealth) {
        this.measuredBitrate = measuredBitrate;
        this.recommendedBitrate = recommendedBitrate;
        this.roundTripTime = roundTripTime;
        this.broadcastQuality = BroadcastQuality.of(broadcastQuality);
        this.networkHealth = NetworkHealth.of(networkHealth);
    }

    public enum BroadcastQuality {
        NEAR_MAXIMUM, HIGH, MEDIUM, LOW, NEAR_MINIMUM;

        /**
         * Thresholds are strict: 0.75 gives HIGH, 0.76 gives NEAR_MAXIMUM and 0.1 gives LOW; zero,
         * negative or NaN input fails every test and gives NEAR_MINIMUM.
         */
        private static BroadcastQuality of(double v) {
            if (v > 0.75) {
                return NEAR_MAXIMUM;
            } else if (v > 0.5) {
                return HIGH;
            } else if (v > 0.25) {
                return MEDIUM;
            } else if (v > 0) {
                return LOW;
            }
            return NEAR_MINIMUM;
        }
    }

    public enum NetworkHealth {
        EXCELLENT, HIGH, MEDIUM, LOW, BAD;

        /**
         * Same bands as BroadcastQuality: 0.6 gives HIGH, exactly 0.25 gives LOW, and zero,
         * negative or NaN gives BAD.
         */
        private static NetworkHealth of(double v) {
            if (v > 0.75) {
                return EXCELLENT;
            } else if (v > 0.5) {
                return HIGH;
            } else if (v > 0.25) {
                return MEDIUM;
            } else if (v > 0) {
                return LOW;
            }
            return BAD;
        }
    }

    /**
     * Returns the measured send bitrate
     */
    public final double measuredBitrate;

    /**
     * Returns a recommended send bitrate
     */
    public final double recommendedBitrate;

    /**
     * Returns the round-trip time
     */
    public final double roundTripTime;

    /**
     * Returns the quality of the broadcast
     */
    public final BroadcastQuality broadcastQuality;

    /**
     * Returns the health characteristic of the network
     */
    public final NetworkHealth networkHealth;

    @SuppressLint("DefaultLocale")
    @NonNull
    @Override
    public String toString() {
        // %f prints six decimal places using the default locale, so the decimal separator can
        // differ between devices.
        return String.format("Transmission statistics: measuredBitrate=%f;recommendedBitrate=%f;roundTripTime=%f;broadcastQuality=%s;networkHealth=%s",
            measuredBitrate, recommendedBitrate, roundTripTime, broadcastQuality.toString(), networkHealth.toString());
    }
}

package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * The NetworkQuality values are ordered from best, EXCELLENT, to worst, DOWN.
 */
@RequiresApi(api = Build.VERSION_CODES.Q)
public class QualityStats {
    /**
     * Represents the Network Quality levels of a particular quality callback.
     */
    public enum NetworkQuality {
        /**
         *  Advises that this stat is excellent.
         */
        EXCELLENT,
        /**
         *  Advises that this stat is good.
         */
        GOOD,
        /**
         *  Advises that this stat is normal, or usual.
         */
        NORMAL,
        /**
         * Advises that this stat is poor.
         */
        POOR,
        /**
         * Advises that this stat is at critical levels.
         */
        DOWN
    }
}

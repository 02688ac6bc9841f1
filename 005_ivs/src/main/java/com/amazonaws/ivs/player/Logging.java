package com.amazonaws.ivs.player;

import android.util.Log;

/**
 * The player's log, written to android.util.Log under one tag.
 */
class Logging {
    private static final String TAG = "AmazonIVSPlayer";

    private Logging() {
    }

    static void d(String message) {
        Log.d(TAG, message);
    }

    static void w(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
    }

    static void e(String message) {
        Log.e(TAG, message);
    }
}

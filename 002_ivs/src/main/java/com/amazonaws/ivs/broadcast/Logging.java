package com.amazonaws.ivs.broadcast;

import android.util.Log;

/**
 * The library's log, written to android.util.Log under one tag. Messages below the level set with
 * {@link #setLogLevel(int)} (an android.util.Log priority) are dropped.
 */
class Logging {
    private static final String TAG = "AmazonIVS";
    private static volatile int logLevel = Log.INFO;

    private Logging() {
    }

    /**
     * True when the tag is loggable at VERBOSE, e.g. after {@code setprop log.tag.AmazonIVS VERBOSE}.
     */
    static boolean isVerbose() {
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    static void setLogLevel(int level) {
        logLevel = level;
    }

    static void v(String message) {
        log(Log.VERBOSE, message, null);
    }

    static void d(String message) {
        log(Log.DEBUG, message, null);
    }

    static void i(String message) {
        log(Log.INFO, message, null);
    }

    static void w(String message) {
        log(Log.WARN, message, null);
    }

    static void w(String message, Throwable throwable) {
        log(Log.WARN, message, throwable);
    }

    static void e(String message) {
        log(Log.ERROR, message, null);
    }

    static void e(String message, Throwable throwable) {
        log(Log.ERROR, message, throwable);
    }

    private static void log(int priority, String message, Throwable throwable) {
        if (priority < logLevel) {
            return;
        }
        Log.println(priority, TAG, throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable));
    }
}

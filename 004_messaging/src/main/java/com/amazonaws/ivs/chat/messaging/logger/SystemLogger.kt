/*
 * Writes chat log messages to Android's Log under a single tag, IVSChat by default.
 */
package com.amazonaws.ivs.chat.messaging.logger

import android.util.Log

// Standard logger implementation that uses Android's Log
class SystemLogger(private val tag: String = "IVSChat") : ChatLogger {
    override fun debug(message: String) {
        // Each level adds its own marker before the message, so the levels can be told apart in
        // logcat.
        Log.d(tag, "\uD83D\uDFE4 $message")
    }

    override fun info(message: String) {
        Log.i(tag, "\uD83D\uDFE2 $message")
    }

    override fun error(message: String, throwable: Throwable?) {
        Log.e(tag, "\uD83D\uDD34 $message", throwable)
    }
}

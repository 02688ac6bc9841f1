/*
 * Declares the three logging levels; error also takes an optional throwable.
 */
package com.amazonaws.ivs.chat.messaging.logger

interface ChatLogger {
    fun debug(message: String)
    fun info(message: String)
    fun error(message: String, throwable: Throwable?)
}

package com.amazonaws.ivs.chat.messaging.entities

import java.util.Date

/**
 * Event name prefix that marks system events.
 */
const val SYSTEM_EVENT_PREFIX = "aws:"

/**
 * This class represents the event held and sent by the IVS chat room.
 *
 * @property id Event identifier.
 * @property eventName Name of the event.
 * @property sendTime Time when event entity was created.
 * @property requestId Identifier of the request that triggered sending this event.
 * @property attributes Optional underlying event information.
 */
data class ChatEvent(
    val id: String,
    val eventName: String,
    val sendTime: Date,
    val requestId: String? = null,
    val attributes: Map<String, String>? = null
    ) {

    /**
     * The prefix match ignores case, so "AWS:X" and "Aws:x" also count as system events. A name
     * that is exactly "aws:" counts as well.
     */
    val isSystemEvent: Boolean
        get() = eventName.startsWith(SYSTEM_EVENT_PREFIX, ignoreCase = true)
}

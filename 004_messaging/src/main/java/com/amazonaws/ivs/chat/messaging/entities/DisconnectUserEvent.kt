/*
 * Typed view of a generic ChatEvent that asks for a user to be disconnected; from() checks the
 * event name, then lifts the target user id and optional reason out of the event's attributes.
 */
package com.amazonaws.ivs.chat.messaging.entities

import java.util.Date

data class DisconnectUserEvent(
    val id: String,
    val userId: String,
    val reason: String?,
    val sendTime: Date,
    val requestId: String? = null,
    val attributes: Map<String, String>? = null
) {

    companion object {
        const val NAME = "aws:DISCONNECT_USER"

        fun from(event: ChatEvent): DisconnectUserEvent {
            if (event.eventName != NAME) {
                throw IllegalArgumentException("Event `type` should be $NAME")
            }

            // Throws if attributes are null or lack UserId; a missing Reason just yields null, and
            // the whole attribute map is kept too.
            return DisconnectUserEvent(
                id = event.id,
                userId = event.attributes?.get("UserId")
                    ?: throw IllegalArgumentException("Missing 'UserId' attribute"),
                reason = event.attributes?.get("Reason"),
                sendTime = event.sendTime,
                requestId = event.requestId,
                attributes = event.attributes
            )
        }
    }
}

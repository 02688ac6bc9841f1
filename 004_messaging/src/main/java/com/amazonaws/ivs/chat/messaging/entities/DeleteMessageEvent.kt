/*
 * Typed view of a generic ChatEvent that asks for a message to be deleted; from() checks the event
 * name, then lifts the target message id and optional reason out of the event's attributes.
 */
package com.amazonaws.ivs.chat.messaging.entities

import java.util.Date

data class DeleteMessageEvent(
    val id: String,
    val messageId: String,
    val reason: String?,
    val sendTime: Date,
    val requestId: String? = null,
    val attributes: Map<String, String>? = null
) {

    companion object {
        const val NAME = "aws:DELETE_MESSAGE"

        fun from(event: ChatEvent): DeleteMessageEvent {
            if (event.eventName != NAME) {
                throw IllegalArgumentException("Event `type` should be $NAME")
            }

            // Throws if attributes are null or lack MessageID; a missing Reason just yields null,
            // and the whole attribute map is kept too.
            return DeleteMessageEvent(
                id = event.id,
                messageId = event.attributes?.get("MessageID")
                    ?: throw IllegalArgumentException("Missing 'MessageID' attribute"),
                reason = event.attributes?.get("Reason"),
                sendTime = event.sendTime,
                requestId = event.requestId,
                attributes = event.attributes
            )
        }
    }
}

/*
 * Builds a request to send message content with optional string attributes.
 */
package com.amazonaws.ivs.chat.messaging.requests

import java.util.UUID

// Data class for sending message requests
data class SendMessageRequest @JvmOverloads constructor(
    val content: String,
    val attributes: Map<String, String>? = null
) {
    internal val action: RequestAction = RequestAction.SEND_MESSAGE
    /**
     * A new UUID is made for each instance, copies included, and it plays no part in equality.
     */
    val requestId: String = UUID.randomUUID().toString()
}

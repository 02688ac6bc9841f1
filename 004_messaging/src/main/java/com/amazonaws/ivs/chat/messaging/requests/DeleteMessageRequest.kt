/*
 * Builds a request to delete a message; messageId is serialized as Id.
 */
package com.amazonaws.ivs.chat.messaging.requests

import com.google.gson.annotations.SerializedName
import java.util.UUID

// Data class for delete message requests
data class DeleteMessageRequest @JvmOverloads constructor(
    @SerializedName("Id")
    val messageId: String,
    val reason: String? = null
) {
    internal val action: RequestAction = RequestAction.DELETE_MESSAGE
    /**
     * Each instance gets a new UUID; as a body property it is left out of equals and hashCode.
     */
    val requestId: String = UUID.randomUUID().toString()
}

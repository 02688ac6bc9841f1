/*
 * Builds a request to disconnect a user, with an optional reason.
 */
package com.amazonaws.ivs.chat.messaging.requests

import java.util.UUID

// Data class for disconnect user requests
data class DisconnectUserRequest @JvmOverloads constructor(
    val userId: String,
    val reason: String? = null
) {
    /**
     * Gson still serializes body fields such as action, but equals ignores them.
     */
    internal val action: RequestAction = RequestAction.DISCONNECT_USER
    /**
     * copy() runs the constructor, so a copied request gets a new requestId.
     */
    val requestId: String = UUID.randomUUID().toString()
}

/*
 * Immutable value for one chat message: sender, content, send time, optional request id and
 * attributes.
 */
package com.amazonaws.ivs.chat.messaging.entities

import java.util.Date

data class ChatMessage(
    val id: String,
    val sender: ChatUser,
    val content: String,
    val sendTime: Date,
    val requestId: String? = null,
    val attributes: Map<String, String>? = null
)

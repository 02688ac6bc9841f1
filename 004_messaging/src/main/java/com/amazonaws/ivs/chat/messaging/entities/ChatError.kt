package com.amazonaws.ivs.chat.messaging.entities

/**
 * Represents an error received from the backend.
 *
 * @property id Error identifier.
 * @property errorCode Error code.
 * @property errorMessage Human-readable error description.
 * @property requestId Optional ID of the request in response to which the error was produced.
 */
data class ChatError(
    val id: String,
    val errorCode: Int,
    val errorMessage: String,
    val requestId: String?,
)

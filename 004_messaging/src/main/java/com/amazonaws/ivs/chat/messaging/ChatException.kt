package com.amazonaws.ivs.chat.messaging

import com.amazonaws.ivs.chat.messaging.entities.ChatError

/**
 * This exception is thrown when the request to perform an operation with a chat has failed.
 *
 * @property message Human-readable description of the error.
 * @property code Error code.
 * @property id Error identifier.
 * @property requestId Identifier of the request that resulted in an error.
 */
class ChatException(
    override val message: String,
    val code: Int,
    val id: String,
    val requestId: String?,
) : Exception(message) {

    /**
     * Builds the public exception from a backend error, copying all four fields unchanged;
     * requestId stays null when the error was not tied to a request.
     */
    internal constructor(
        error: ChatError,
    ) : this(
        message = error.errorMessage,
        code = error.errorCode,
        id = error.id,
        requestId = error.requestId,
    )
}

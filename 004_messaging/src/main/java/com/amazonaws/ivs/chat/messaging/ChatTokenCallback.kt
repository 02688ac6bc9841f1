package com.amazonaws.ivs.chat.messaging

/**
 * Callback that invokes either the success or error action, depends on the chat token
 * request result.
 */
interface ChatTokenCallback {
    /**
     * Called when the request to get a chat token has been completed successfully.
     *
     * @param token Instance of ChatToken class that contains chat session information
     *              and access permissions as well.
     */
    fun onSuccess(token: ChatToken)

    /**
     * Called when the request to get a chat token has failed with an error.
     *
     * @param throwable Throwable that contains cause of the error.
     */
    fun onFailure(throwable: Throwable)
}

package com.amazonaws.ivs.chat.messaging

import com.amazonaws.ivs.chat.messaging.entities.ChatError

/**
 * Implement this interface with your callback class when sending messages, deleting messages or
 * disconnecting user.
 */
interface RequestCallback<Request, Response> {
    /**
     * This method will be called when the "send message", "delete message" or "disconnect user"
     * operation has been successfully confirmed by the server.
     *
     * @param request Request which has been confirmed.
     * @param response Response from the server.
     */
    fun onConfirmed(request: Request, response: Response) {}

    /**
     * This method will be called when the "send message", "delete message" or "disconnect user"
     * operation has been rejected by the server with an error.
     *
     * @param request Request which has been rejected.
     * @param error Error that caused the rejection.
     */
    fun onRejected(request: Request, error: ChatError) {}
}

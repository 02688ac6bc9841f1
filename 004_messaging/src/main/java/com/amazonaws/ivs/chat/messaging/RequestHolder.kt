package com.amazonaws.ivs.chat.messaging

import com.amazonaws.ivs.chat.messaging.entities.ChatMessage
import com.amazonaws.ivs.chat.messaging.entities.DeleteMessageEvent
import com.amazonaws.ivs.chat.messaging.entities.DisconnectUserEvent
import com.amazonaws.ivs.chat.messaging.requests.DeleteMessageRequest
import com.amazonaws.ivs.chat.messaging.requests.DisconnectUserRequest
import com.amazonaws.ivs.chat.messaging.requests.SendMessageRequest

/**
 * This class holds a request as a sealed instance.
 */
internal sealed class RequestHolder {

    /**
     * "Send message" request data holder.
     *
     * @property request Request.
     * @property callback User callback associated with the request.
     */
    class SendMessage(
            val request: SendMessageRequest,
            val callback: RequestCallback<SendMessageRequest, ChatMessage>?,
    ): RequestHolder()

    /**
     * "Delete message" request data holder.
     *
     * @property request Request.
     * @property callback User callback associated with the request.
     */
    class DeleteMessage(
            val request: DeleteMessageRequest,
            val callback: RequestCallback<DeleteMessageRequest, DeleteMessageEvent>?,
    ): RequestHolder()

    /**
     * "Disconnect user" request data holder.
     *
     * @property request Request.
     * @property callback User callback associated with the request.
     */
    class DisconnectUser(
            val request: DisconnectUserRequest,
            val callback: RequestCallback<DisconnectUserRequest, DisconnectUserEvent>?,
    ): RequestHolder()
}

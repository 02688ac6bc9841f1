package com.amazonaws.ivs.chat.messaging.requests

/**
 * Action of a request, sent as its Action field.
 */
internal enum class RequestAction {
    SEND_MESSAGE,
    DELETE_MESSAGE,
    DISCONNECT_USER,
}

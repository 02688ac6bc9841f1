package com.amazonaws.ivs.chat.messaging

import com.amazonaws.ivs.chat.messaging.entities.ChatEvent
import com.amazonaws.ivs.chat.messaging.entities.ChatMessage
import com.amazonaws.ivs.chat.messaging.entities.DeleteMessageEvent
import com.amazonaws.ivs.chat.messaging.entities.DisconnectUserEvent

/**
 * Methods of this interface will be called when chat room status has changed, message received,
 * messages deleted or user disconnected.
 */
interface ChatRoomListener {
    /**
     * Called when chat room begins connecting.
     *
     * @param room Chat room instance which originated this event.
     */
    fun onConnecting(room: ChatRoom)

    /**
     * Called when chat room connects.
     *
     * @param room Chat room instance which originated this event.
     */
    fun onConnected(room: ChatRoom)

    /**
     * Called when chat room disconnects.
     *
     * @param room Chat room instance which originated this event.
     * @param reason Reason of disconnect.
     */
    fun onDisconnected(room: ChatRoom, reason: DisconnectReason)

    /**
     * Called when chat message has been received.
     *
     * @param room Chat room instance which originated this event.
     * @param message Message entity which has been received.
     */
    fun onMessageReceived(room: ChatRoom, message: ChatMessage)

    /**
     * Called when chat event has been received.
     *
     * @param room Chat room instance which originated this event.
     * @param event Event entity which has been received.
     */
    fun onEventReceived(room: ChatRoom, event: ChatEvent)

    /**
     * Called when chat message has been deleted.
     *
     * @param room Chat room instance which originated this event.
     * @param event Delete message event entity which has been received.
     */
    fun onMessageDeleted(room: ChatRoom, event: DeleteMessageEvent)

    /**
     * Called when chat user has been disconnected from the room.
     *
     * @param room Chat room instance which originated this event.
     * @param event Disconnect user event entity which has been received.
     */
    fun onUserDisconnected(room: ChatRoom, event: DisconnectUserEvent)
}

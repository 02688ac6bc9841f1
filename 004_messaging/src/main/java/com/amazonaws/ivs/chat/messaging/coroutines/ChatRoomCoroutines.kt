package com.amazonaws.ivs.chat.messaging.coroutines

import com.amazonaws.ivs.chat.messaging.ChatException
import com.amazonaws.ivs.chat.messaging.ChatRoom
import com.amazonaws.ivs.chat.messaging.ChatToken
import com.amazonaws.ivs.chat.messaging.ChatTokenCallback
import com.amazonaws.ivs.chat.messaging.RequestCallback
import com.amazonaws.ivs.chat.messaging.entities.ChatError
import com.amazonaws.ivs.chat.messaging.entities.ChatEvent
import com.amazonaws.ivs.chat.messaging.entities.ChatMessage
import com.amazonaws.ivs.chat.messaging.entities.DeleteMessageEvent
import com.amazonaws.ivs.chat.messaging.entities.DisconnectUserEvent
import com.amazonaws.ivs.chat.messaging.requests.DeleteMessageRequest
import com.amazonaws.ivs.chat.messaging.requests.DisconnectUserRequest
import com.amazonaws.ivs.chat.messaging.requests.SendMessageRequest
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Creates a new [ChatRoom] instance that will request chat tokens from the [tokenProvider] function
 * and return the response to the SDK using [ChatTokenCallback.onSuccess].
 *
 * If an exception is thrown, it will be passed to [ChatTokenCallback.onFailure] instead.
 *
 * @param[regionOrUrl] The region or Chat URL you want to connect to.
 * @param[tokenProvider] The function that provides a coroutine friendly way to fetch [ChatToken]s.
 * @param[maxReconnectAttempts] The maximum number of reconnect attempts to make
 *                              before disconnecting the room after connectivity has been lost.
 * @param id The internal string id of the instance. Defaults to a random [UUID].
 * @return A new [ChatRoom] instance that's ready to be used.
 */
fun ChatRoom(
    regionOrUrl: String,
    tokenProvider: suspend () -> ChatToken,
    maxReconnectAttempts: Int = 3,
    id: String = UUID.randomUUID().toString(),
): ChatRoom {
    // The CoroutineScope to run the tokenProvider function on
    val scope = CoroutineScope(Dispatchers.Main + Job())

    // We can then translate all calls from the default token provider callback to a function
    // executed within the scope. Any unhandled exception is passed into the token provider
    // failure callback.
    val tokenProviderCallback: (tokenCallback: ChatTokenCallback) -> Unit = { tokenCallback ->
        scope.launch {
            try {
                // Runs on Dispatchers.Main, so a provider doing blocking work must switch
                // dispatchers itself.
                val token = tokenProvider()
                tokenCallback.onSuccess(token)
            } catch (e: Throwable) {
                // Catching Throwable also catches the CancellationException raised when the scope
                // is cancelled, so cancellation is reported through onFailure too.
                tokenCallback.onFailure(e)
            }
        }
    }

    // The returned Chat room instance will retain a reference to the CoroutineScope we created above.
    return ChatRoom(
        regionOrUrl = regionOrUrl,
        tokenProvider = tokenProviderCallback,
        maxReconnectAttempts = maxReconnectAttempts,
        id = id,
    ).apply {
        // Keeps the scope for as long as the room, so token requests launched later still have a
        // live scope.
        this.scope = scope
    }
}

/**
 * Calls [ChatRoom.sendMessage] as a suspending function which returns the result as a [ChatMessage]
 * if the request is confirmed, and throws as a [ChatException] if the request is rejected.
 *
 * This is a convenience function for calling [ChatRoom.sendMessage] in a coroutine friendly way.
 *
 * @param request The [SendMessageRequest] to send to the room.
 * @throws ChatException If the room rejects the [SendMessageRequest] for any reason.
 */
suspend fun ChatRoom.awaitSendMessage(request: SendMessageRequest): ChatMessage {
    // Exactly one of onConfirmed or onRejected must fire per request, because resuming a
    // continuation twice throws. If the caller is cancelled first, it gets a
    // CancellationException, the request is not withdrawn, and the later callback's resume is
    // ignored.
    return suspendCancellableCoroutine { continuation ->
        sendMessage(request, object : RequestCallback<SendMessageRequest, ChatMessage> {
            override fun onConfirmed(request: SendMessageRequest, response: ChatMessage) {
                continuation.resume(response)
            }

            override fun onRejected(request: SendMessageRequest, error: ChatError) {
                // Wrapping the ChatError lets callers handle a rejection with try/catch instead of
                // checking a result.
                continuation.resumeWithException(ChatException(error))
            }
        })
    }
}

/**
 * Calls [ChatRoom.deleteMessage] as a suspending function which returns the result as a
 * [DeleteMessageEvent] if the request is confirmed, and throws as a [ChatException] if the request
 * is rejected.
 *
 * This is a convenience function for calling [ChatRoom.deleteMessage] in a coroutine friendly way.
 *
 * @param request The [DeleteMessageRequest] to send to the room.
 * @throws ChatException If the room rejects the [DeleteMessageRequest] for any reason.
 */
suspend fun ChatRoom.awaitDeleteMessage(request: DeleteMessageRequest): DeleteMessageEvent {
    // Same single-resume and cancellation rules as awaitSendMessage.
    return suspendCancellableCoroutine { continuation ->
        deleteMessage(request, object : RequestCallback<DeleteMessageRequest, DeleteMessageEvent> {
            override fun onConfirmed(request: DeleteMessageRequest, response: DeleteMessageEvent) {
                continuation.resume(response)
            }

            override fun onRejected(request: DeleteMessageRequest, error: ChatError) {
                continuation.resumeWithException(ChatException(error))
            }
        })
    }
}

/**
 * Calls [ChatRoom.disconnectUser] as a suspending function which returns the result as a
 * [DisconnectUserEvent] if the request is confirmed, and throws as a [ChatException] if the request
 * is rejected.
 *
 * This is a convenience function for calling [ChatRoom.disconnectUser] in a coroutine friendly way.
 *
 * @param request The [DisconnectUserRequest] to send to the room.
 * @throws ChatException If the room rejects the [DisconnectUserRequest] for any reason.
 */
suspend fun ChatRoom.awaitDisconnectUser(request: DisconnectUserRequest): DisconnectUserEvent {
    // Same single-resume and cancellation rules as awaitSendMessage.
    return suspendCancellableCoroutine { continuation ->
        disconnectUser(request, object : RequestCallback<DisconnectUserRequest, DisconnectUserEvent> {
            override fun onConfirmed(request: DisconnectUserRequest, response: DisconnectUserEvent) {
                continuation.resume(response)
            }

            override fun onRejected(request: DisconnectUserRequest, error: ChatError) {
                continuation.resumeWithException(ChatException(error))
            }
        })
    }
}

/**
 * Returns a [Flow] of [ChatRoom.State] to get notified on state changes.
 */
fun ChatRoom.stateChanges() = callbackFlow {
    // The room holds one listener per kind, so a second collector replaces the first. When the
    // first collection then ends, its awaitClose clears the listener the second one set.
    stateChangeListener = { state ->
        trySend(state).onFailure { e ->
            logError("Did fail to send state to stateChanges flow: $state", e)
        }
    }
    // Without awaitClose, callbackFlow would throw once this block returned. It keeps the flow
    // open until the collector cancels.
    awaitClose {
        // Clearing the listener stops the room from sending into a closed channel after collection
        // ends.
        stateChangeListener = null
    }
}

/**
 * Returns a [Flow] of [ChatMessage] to get notified of new chat messages.
 */
fun ChatRoom.receivedMessages() = callbackFlow {
    // trySend never suspends the room's callback. When the buffer is full or the channel is
    // closed, the message is dropped and only logged.
    receiveMessageListener = { message ->
        logDebug("Sending message to receivedMessages flow $message")
        trySend(message).onFailure { e ->
            logError("Did fail to send message to receivedMessages flow: $message", e)
        }
    }
    // Same close handling as stateChanges.
    awaitClose {
        receiveMessageListener = null
    }
}

/**
 * Returns a [Flow] of [ChatEvent] to get notified of new chat events.
 */
fun ChatRoom.receivedEvents() = callbackFlow {
    // Same single-listener rule and drop-on-failure behaviour as receivedMessages.
    receiveEventListener = { event ->
        logDebug("Sending event to receivedEvents flow $event")
        trySend(event).onFailure { e ->
            logError("Did fail to send event to receivedEvents flow: $event", e)
        }
    }
    awaitClose {
        receiveEventListener = null
    }
}

/**
 * Returns a [Flow] of [DeleteMessageEvent] to get notified of deleted messages.
 */
fun ChatRoom.deletedMessages() = callbackFlow {
    // Same single-listener rule and drop-on-failure behaviour as receivedMessages.
    deleteMessageListener = { event ->
        logDebug("Sending delete message event to deletedMessages flow $event")
        trySend(event).onFailure { e ->
            logError("Did fail to send delete message event to deletedMessages flow: $event", e)
        }
    }
    awaitClose {
        deleteMessageListener = null
    }
}

/**
 * Returns a [Flow] of [DisconnectUserEvent] to get notified of disconnected users.
 */
fun ChatRoom.disconnectedUsers() = callbackFlow {
    // Same single-listener rule and drop-on-failure behaviour as receivedMessages.
    disconnectUserListener = { event ->
        logDebug("Sending disconnect user event to disconnectedUsers flow $event")
        trySend(event).onFailure { e ->
            logError("Did fail to send disconnect user event to disconnectedUsers flow: $event", e)
        }
    }
    awaitClose {
        disconnectUserListener = null
    }
}

package com.amazonaws.ivs.chat.messaging

import android.os.Handler
import android.os.Looper
import com.amazonaws.ivs.chat.messaging.entities.ChatEntity
import com.amazonaws.ivs.chat.messaging.entities.ChatError
import com.amazonaws.ivs.chat.messaging.entities.ChatEvent
import com.amazonaws.ivs.chat.messaging.entities.ChatMessage
import com.amazonaws.ivs.chat.messaging.entities.DeleteMessageEvent
import com.amazonaws.ivs.chat.messaging.entities.DisconnectUserEvent
import com.amazonaws.ivs.chat.messaging.logger.ChatLogger
import com.amazonaws.ivs.chat.messaging.logger.SystemLogger
import com.amazonaws.ivs.chat.messaging.parser.JsonParser
import com.amazonaws.ivs.chat.messaging.requests.DeleteMessageRequest
import com.amazonaws.ivs.chat.messaging.requests.DisconnectUserRequest
import com.amazonaws.ivs.chat.messaging.requests.SendMessageRequest
import com.amazonaws.ivs.chat.messaging.utils.makeWebSocketUrl
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Built once per file so every use shares one client, with its connection pool and threads.
 */
private val httpClient = OkHttpClient.Builder().build()

/** Close code of a connection closed on purpose. */
private const val NORMAL_CLOSURE = 1000

/**
 * Reason why a chat room has disconnected.
 */
enum class DisconnectReason {
    /** [ChatRoom.disconnect] has been called. */
    CLIENT_DISCONNECT,

    /** The server has closed the connection, e.g. after disconnecting the user. */
    SERVER_DISCONNECT,

    /** The connection has been lost and no reconnect attempt has succeeded. */
    SOCKET_ERROR,

    /** The token provider has failed. */
    FETCH_TOKEN_ERROR,
}

/**
 * A connection to a chat room. Call it from the main thread; callbacks and listeners run there.
 *
 * @param regionOrUrl The region or Chat URL you want to connect to.
 * @param tokenProvider Asked for a fresh [ChatToken] on each connect and reconnect.
 * @param maxReconnectAttempts The maximum number of reconnect attempts to make
 *                             before disconnecting the room after connectivity has been lost.
 * @property id The internal string id of the instance.
 */
class ChatRoom(
    regionOrUrl: String,
    private val tokenProvider: (ChatTokenCallback) -> Unit,
    private val maxReconnectAttempts: Int = 3,
    val id: String = UUID.randomUUID().toString(),
) {
    /** Connection state of a chat room. */
    enum class State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
    }

    /** Current connection state. */
    var state = State.DISCONNECTED
        private set

    /** Receives state changes, messages and events. */
    var listener: ChatRoomListener? = null

    /** Logs what the room does. */
    var logger: ChatLogger = SystemLogger()

    internal var stateChangeListener: ((State) -> Unit)? = null
    internal var receiveMessageListener: ((ChatMessage) -> Unit)? = null
    internal var receiveEventListener: ((ChatEvent) -> Unit)? = null
    internal var deleteMessageListener: ((DeleteMessageEvent) -> Unit)? = null
    internal var disconnectUserListener: ((DisconnectUserEvent) -> Unit)? = null

    /** Scope of a suspending token provider, kept as long as the room. */
    internal var scope: CoroutineScope? = null

    private val url = makeWebSocketUrl(regionOrUrl)
    private val handler = Handler(Looper.getMainLooper())
    private val pending = mutableMapOf<String, RequestHolder>()
    private var socket: WebSocket? = null
    private var reconnectAttempts = 0

    /** Fetches a token and opens the connection. */
    fun connect() {
        if (state != State.DISCONNECTED) return
        reconnectAttempts = 0
        open()
    }

    /** Closes the connection. */
    fun disconnect() {
        if (state == State.DISCONNECTED) return
        socket?.close(NORMAL_CLOSURE, null)
        closed(DisconnectReason.CLIENT_DISCONNECT)
    }

    /** Sends a message; the server answers with the message or an error. */
    fun sendMessage(
        request: SendMessageRequest,
        callback: RequestCallback<SendMessageRequest, ChatMessage>? = null,
    ) = send(request.requestId, request, RequestHolder.SendMessage(request, callback))

    /** Deletes a message; the server answers with a [DeleteMessageEvent] or an error. */
    fun deleteMessage(
        request: DeleteMessageRequest,
        callback: RequestCallback<DeleteMessageRequest, DeleteMessageEvent>? = null,
    ) = send(request.requestId, request, RequestHolder.DeleteMessage(request, callback))

    /** Disconnects a user; the server answers with a [DisconnectUserEvent] or an error. */
    fun disconnectUser(
        request: DisconnectUserRequest,
        callback: RequestCallback<DisconnectUserRequest, DisconnectUserEvent>? = null,
    ) = send(request.requestId, request, RequestHolder.DisconnectUser(request, callback))

    internal fun logDebug(message: String) = logger.debug("[$id] $message")

    internal fun logError(message: String, throwable: Throwable?) = logger.error("[$id] $message", throwable)

    private fun send(requestId: String, request: Any, holder: RequestHolder) {
        val socket = checkNotNull(socket) { "Chat room is not connected" }
        pending[requestId] = holder
        socket.send(JsonParser.toJson(request))
    }

    private fun open() {
        setState(State.CONNECTING)
        tokenProvider(object : ChatTokenCallback {
            override fun onSuccess(token: ChatToken) {
                handler.post { if (state == State.CONNECTING && socket == null) openSocket(token) }
            }

            override fun onFailure(throwable: Throwable) {
                handler.post {
                    logError("Did fail to fetch a chat token", throwable)
                    if (state == State.CONNECTING && socket == null) closed(DisconnectReason.FETCH_TOKEN_ERROR)
                }
            }
        })
    }

    /** The token goes in the handshake as the WebSocket protocol. */
    private fun openSocket(token: ChatToken) {
        val request = Request.Builder().url(url).header("Sec-WebSocket-Protocol", token.token).build()
        socket = httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = post(webSocket) {
                reconnectAttempts = 0
                setState(State.CONNECTED)
            }

            override fun onMessage(webSocket: WebSocket, text: String) = post(webSocket) { receive(text) }

            /** A normal close is the server's; any other means connectivity was lost. */
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(NORMAL_CLOSURE, null)
                post(webSocket) { if (code == NORMAL_CLOSURE) closed(DisconnectReason.SERVER_DISCONNECT) else dropped() }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = post(webSocket) {
                logError("Connection failed", t)
                dropped()
            }
        })
    }

    /** Runs [block] on the main thread unless [webSocket] is no longer the room's. */
    private fun post(webSocket: WebSocket, block: () -> Unit) {
        handler.post { if (socket === webSocket) block() }
    }

    private fun dropped() {
        socket = null
        if (reconnectAttempts < maxReconnectAttempts) {
            reconnectAttempts++
            open()
        } else {
            closed(DisconnectReason.SOCKET_ERROR)
        }
    }

    private fun closed(reason: DisconnectReason) {
        socket = null
        pending.clear()
        setState(State.DISCONNECTED)
        listener?.onDisconnected(this, reason)
    }

    private fun setState(value: State) {
        logDebug("State $value")
        state = value
        when (value) {
            State.CONNECTING -> listener?.onConnecting(this)
            State.CONNECTED -> listener?.onConnected(this)
            State.DISCONNECTED -> Unit
        }
        stateChangeListener?.invoke(value)
    }

    /** Reads an entity by its type and hands it on; one that can't be read is logged and dropped. */
    private fun receive(text: String) {
        val entity = try {
            when (JsonParser.fromJson(text, ChatEntity::class.java).type) {
                ChatEntity.Type.MESSAGE -> JsonParser.fromJson(text, ChatMessage::class.java)
                ChatEntity.Type.ERROR -> JsonParser.fromJson(text, ChatError::class.java)
                ChatEntity.Type.EVENT -> JsonParser.fromJson(text, ChatEvent::class.java).let {
                    when (it.eventName) {
                        DeleteMessageEvent.NAME -> DeleteMessageEvent.from(it)
                        DisconnectUserEvent.NAME -> DisconnectUserEvent.from(it)
                        else -> it
                    }
                }
            }
        } catch (e: RuntimeException) {
            logError("Did fail to read $text", e)
            return
        }
        when (entity) {
            is ChatMessage -> {
                (take(entity.requestId) as? RequestHolder.SendMessage)?.run { callback?.onConfirmed(request, entity) }
                listener?.onMessageReceived(this, entity)
                receiveMessageListener?.invoke(entity)
            }
            is DeleteMessageEvent -> {
                (take(entity.requestId) as? RequestHolder.DeleteMessage)?.run { callback?.onConfirmed(request, entity) }
                listener?.onMessageDeleted(this, entity)
                deleteMessageListener?.invoke(entity)
            }
            is DisconnectUserEvent -> {
                (take(entity.requestId) as? RequestHolder.DisconnectUser)?.run { callback?.onConfirmed(request, entity) }
                listener?.onUserDisconnected(this, entity)
                disconnectUserListener?.invoke(entity)
            }
            is ChatEvent -> {
                listener?.onEventReceived(this, entity)
                receiveEventListener?.invoke(entity)
            }
            is ChatError -> when (val holder = take(entity.requestId)) {
                is RequestHolder.SendMessage -> holder.callback?.onRejected(holder.request, entity)
                is RequestHolder.DeleteMessage -> holder.callback?.onRejected(holder.request, entity)
                is RequestHolder.DisconnectUser -> holder.callback?.onRejected(holder.request, entity)
                null -> logError("Received $entity", null)
            }
        }
    }

    private fun take(requestId: String?) = requestId?.let { pending.remove(it) }
}

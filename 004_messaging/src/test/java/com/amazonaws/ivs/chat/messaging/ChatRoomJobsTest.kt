/*
 * Runs chat rooms against a local ChatServer, one per test, and checks what each room's listener,
 * request callbacks, suspending calls and flows report. A token such as "r:alice:SEND_MESSAGE"
 * names the room that server.sendEvent targets, the user id that messages carry, and the actions
 * the user may request. Requesting an action the token lacks gets a 403 rejection. Rooms call back
 * on the main looper, so waitFor idles it between checks. Flows are collected on an unconfined
 * scope that stop cancels before stopping the server.
 */
package com.amazonaws.ivs.chat.messaging

import android.os.Looper
import com.amazonaws.ivs.chat.messaging.coroutines.ChatRoom
import com.amazonaws.ivs.chat.messaging.coroutines.awaitDeleteMessage
import com.amazonaws.ivs.chat.messaging.coroutines.awaitDisconnectUser
import com.amazonaws.ivs.chat.messaging.coroutines.awaitSendMessage
import com.amazonaws.ivs.chat.messaging.coroutines.deletedMessages
import com.amazonaws.ivs.chat.messaging.coroutines.disconnectedUsers
import com.amazonaws.ivs.chat.messaging.coroutines.receivedEvents
import com.amazonaws.ivs.chat.messaging.coroutines.receivedMessages
import com.amazonaws.ivs.chat.messaging.coroutines.stateChanges
import com.amazonaws.ivs.chat.messaging.entities.ChatError
import com.amazonaws.ivs.chat.messaging.entities.ChatEvent
import com.amazonaws.ivs.chat.messaging.entities.ChatMessage
import com.amazonaws.ivs.chat.messaging.entities.DeleteMessageEvent
import com.amazonaws.ivs.chat.messaging.entities.DisconnectUserEvent
import com.amazonaws.ivs.chat.messaging.requests.DeleteMessageRequest
import com.amazonaws.ivs.chat.messaging.requests.DisconnectUserRequest
import com.amazonaws.ivs.chat.messaging.requests.SendMessageRequest
import com.amazonaws.ivs.chat.messaging.stub.ChatServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatRoomJobsTest {
    private val server = ChatServer.open()
    /**
     * Unconfined starts each collector at once on the calling thread, so flows are subscribed
     * before connect is called.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    @After
    fun stop() {
        scope.cancel()
        server.stop()
    }

    /** Records what a room's listener hears. */
    private class Recorder : ChatRoomListener {
        /**
         * Gets one line per listener callback in arrival order, and tests compare these lines.
         */
        val heard = mutableListOf<String>()
        override fun onConnecting(room: ChatRoom) { heard += "connecting" }
        override fun onConnected(room: ChatRoom) { heard += "connected" }
        override fun onDisconnected(room: ChatRoom, reason: DisconnectReason) { heard += "disconnected $reason" }
        override fun onMessageReceived(room: ChatRoom, message: ChatMessage) { heard += "message ${message.content}" }
        override fun onEventReceived(room: ChatRoom, event: ChatEvent) { heard += "event ${event.eventName}" }
        override fun onMessageDeleted(room: ChatRoom, event: DeleteMessageEvent) { heard += "deleted ${event.messageId}" }
        override fun onUserDisconnected(room: ChatRoom, event: DisconnectUserEvent) { heard += "gone ${event.userId}" }
    }

    /** Records what a request's callback hears. */
    private class Reply<Q, R> : RequestCallback<Q, R> {
        var confirmed: R? = null
        var rejected: ChatError? = null
        override fun onConfirmed(request: Q, response: R) { confirmed = response }
        override fun onRejected(request: Q, error: ChatError) { rejected = error }
    }

    /**
     * The token provider records each token it hands out in tokens, so a test can count fetches,
     * and answers with null for the other two token fields.
     */
    private fun room(token: String, attempts: Int = 0, tokens: MutableList<String> = mutableListOf()) =
        ChatRoom(server.url(), { callback: ChatTokenCallback ->
            tokens += token
            callback.onSuccess(ChatToken(token, null, null))
        }, attempts, token).apply { listener = Recorder() }

    /**
     * Works only for rooms built by room, whose listener is a Recorder.
     */
    private val ChatRoom.heard get() = (listener as Recorder).heard

    private fun connected(token: String) = room(token).apply {
        connect()
        waitFor { state == ChatRoom.State.CONNECTED }
    }

    /** Runs the main looper, where the room calls back, until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // Tries up to 500 rounds with a 10 ms sleep, about five seconds plus idle time, before the
        // test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * Returns a list that fills as the flow emits; the collector lives until scope is cancelled.
     */
    private fun <T> collect(flow: Flow<T>) = mutableListOf<T>().also { seen -> scope.launch { flow.collect { seen += it } } }

    @Test
    fun c1ConnectThenDisconnect() {
        val room = connected("r:alice:")
        room.disconnect()
        // disconnect has already changed the state and notified the listener when it returns, so
        // no wait is needed.
        assertEquals(ChatRoom.State.DISCONNECTED, room.state)
        assertEquals(listOf("connecting", "connected", "disconnected CLIENT_DISCONNECT"), room.heard)
    }

    @Test
    fun c2SentMessageIsConfirmedAndReachesEveryRoom() {
        val alice = connected("r:alice:SEND_MESSAGE")
        val bob = connected("r:bob:")
        val reply = Reply<SendMessageRequest, ChatMessage>()
        val request = SendMessageRequest("hi", mapOf("k" to "v"))
        alice.sendMessage(request, reply)
        // Waits both for delivery to another room and for the sender's confirmation; the sender
        // also hears its own message.
        waitFor { "message hi" in bob.heard && reply.confirmed != null }
        val message = reply.confirmed!!
        // The confirmed message carries the request's content, attributes and requestId, and the
        // sender's user id from the token.
        assertEquals(listOf("hi", "alice", request.requestId, mapOf("k" to "v")),
            listOf(message.content, message.sender.userId, message.requestId, message.attributes))
        assertTrue("message hi" in alice.heard)
    }

    @Test
    fun c3DeleteIsConfirmedAndReachesEveryRoom() {
        val mod = connected("r:mod:DELETE_MESSAGE")
        val bob = connected("r:bob:")
        val reply = Reply<DeleteMessageRequest, DeleteMessageEvent>()
        mod.deleteMessage(DeleteMessageRequest("m1", "spam"), reply)
        waitFor { "deleted m1" in bob.heard && reply.confirmed != null }
        // The confirmation echoes the deleted message id and the reason given in the request.
        assertEquals("m1" to "spam", reply.confirmed!!.messageId to reply.confirmed!!.reason)
        assertTrue("deleted m1" in mod.heard)
    }

    @Test
    fun c4DisconnectedUserIsConfirmedAnnouncedAndClosed() {
        val mod = connected("r:mod:DISCONNECT_USER")
        val bob = connected("r:bob:")
        val reply = Reply<DisconnectUserRequest, DisconnectUserEvent>()
        mod.disconnectUser(DisconnectUserRequest("bob"), reply)
        waitFor { bob.state == ChatRoom.State.DISCONNECTED && reply.confirmed != null }
        assertEquals("bob", reply.confirmed!!.userId)
        // drop(2) skips connecting and connected. Bob hears his own removal announced before the
        // server closes his room, while mod stays connected.
        assertEquals(listOf("gone bob", "disconnected SERVER_DISCONNECT"), bob.heard.drop(2))
        assertEquals("gone bob", mod.heard.last())
        assertEquals(ChatRoom.State.CONNECTED, mod.state)
    }

    @Test
    fun c5ServerEventReachesTheRoom() {
        val room = connected("r:alice:")
        server.sendEvent("r", "custom:like", mapOf("n" to "1"))
        waitFor { "event custom:like" in room.heard }
    }

    @Test
    fun c6RejectedRequestReachesOnRejectedAndThrowsWhenAwaited() {
        val room = connected("r:alice:DELETE_MESSAGE")
        val reply = Reply<SendMessageRequest, ChatMessage>()
        val request = SendMessageRequest("hi")
        room.sendMessage(request, reply)
        waitFor { reply.rejected != null }
        // Alice's token lacks SEND_MESSAGE, so the send is rejected with 403, and the rejection
        // names the request.
        assertEquals(403 to request.requestId, reply.rejected!!.errorCode to reply.rejected!!.requestId)

        val awaited = scope.async { room.awaitSendMessage(SendMessageRequest("hi")) }
        waitFor { awaited.isCompleted }
        // The suspending form turns the same rejection into a ChatException that carries the code.
        assertEquals(403, (awaited.getCompletionExceptionOrNull() as ChatException).code)
    }

    @Test
    fun c7CoroutinesApiAndFlows() {
        // This constructor takes a provider that returns the token directly; the token allows all
        // three actions for user "me".
        val room = ChatRoom(server.url(), { ChatToken("r:me:SEND_MESSAGE+DELETE_MESSAGE+DISCONNECT_USER", null, null) })
        val states = collect(room.stateChanges())
        val messages = collect(room.receivedMessages())
        val events = collect(room.receivedEvents())
        val deleted = collect(room.deletedMessages())
        val gone = collect(room.disconnectedUsers())
        room.connect()
        waitFor { room.state == ChatRoom.State.CONNECTED }
        // Disconnecting its own user ends the room, which is why the wait also checks for
        // DISCONNECTED.
        val replies = scope.async {
            val message = room.awaitSendMessage(SendMessageRequest("hi"))
            server.sendEvent("r", "custom:like", emptyMap())
            listOf(message.content, room.awaitDeleteMessage(DeleteMessageRequest(message.id)).messageId == message.id,
                room.awaitDisconnectUser(DisconnectUserRequest("me")).userId)
        }
        waitFor { replies.isCompleted && room.state == ChatRoom.State.DISCONNECTED }
        assertEquals(listOf("hi", true, "me"), replies.getCompleted())
        assertEquals(listOf(ChatRoom.State.CONNECTING, ChatRoom.State.CONNECTED, ChatRoom.State.DISCONNECTED), states)
        assertEquals(listOf("hi"), messages.map { it.content })
        assertEquals(listOf("custom:like"), events.map { it.eventName })
        // Each action flow sees exactly one item.
        assertEquals(1 to 1, deleted.size to gone.size)
    }

    @Test
    fun tokenFailureAndLostConnectionEndDisconnected() {
        // A failed token fetch ends the connect in DISCONNECTED with FETCH_TOKEN_ERROR.
        val failing = ChatRoom(server.url(), { callback: ChatTokenCallback -> callback.onFailure(Exception("no token")) })
        failing.listener = Recorder()
        failing.connect()
        waitFor { failing.state == ChatRoom.State.DISCONNECTED }
        assertEquals("disconnected FETCH_TOKEN_ERROR", failing.heard.last())

        val tokens = mutableListOf<String>()
        val room = room("r:alice:", attempts = 2, tokens = tokens).apply { connect() }
        waitFor { room.state == ChatRoom.State.CONNECTED }
        // Stopping the server drops the socket. With attempts set to 2, the room fetches a token
        // three times, once to connect and once per retry, before ending with SOCKET_ERROR.
        server.stop()
        waitFor { room.state == ChatRoom.State.DISCONNECTED }
        assertEquals(3, tokens.size)
        assertEquals("disconnected SOCKET_ERROR", room.heard.last())
    }

    @Test
    fun unreadableEntityIsDroppedAndTheRoomReadsOn() {
        val room = connected("r:alice:")
        // A delete event without a message id cannot be read as a DeleteMessageEvent. It is
        // dropped with no callback and no disconnect, and the next event still arrives.
        server.sendEvent("r", DeleteMessageEvent.NAME, mapOf("Reason" to "no message id"))
        server.sendEvent("r", "custom:after", emptyMap())
        waitFor { "event custom:after" in room.heard }
        assertEquals(listOf("connecting", "connected", "event custom:after"), room.heard)
        assertEquals(ChatRoom.State.CONNECTED, room.state)
    }
}

/*
 * Connects a ChatRoom to a local ChatServer and prints what the room reports. Its token provider
 * answers at once with a fixed token. Through the listener it prints connection changes and each
 * message with its sender and send time, and counts the messages. The test connects, waits for
 * CONNECTED, sends two messages and then waits until both come back as received messages. Only
 * after that does it disconnect and stop the server. All waiting runs the main looper, where the
 * room calls back.
 */
package examples;

import com.amazonaws.ivs.chat.messaging.ChatRoom;
import com.amazonaws.ivs.chat.messaging.ChatRoomListener;
import com.amazonaws.ivs.chat.messaging.ChatToken;
import com.amazonaws.ivs.chat.messaging.DisconnectReason;
import com.amazonaws.ivs.chat.messaging.entities.ChatEvent;
import com.amazonaws.ivs.chat.messaging.entities.ChatMessage;
import com.amazonaws.ivs.chat.messaging.entities.DeleteMessageEvent;
import com.amazonaws.ivs.chat.messaging.entities.DisconnectUserEvent;
import com.amazonaws.ivs.chat.messaging.requests.SendMessageRequest;
import com.amazonaws.ivs.chat.messaging.stub.ChatServer;
import java.util.function.BooleanSupplier;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Chat: connects to the stand-in chat server, sends two messages, prints what arrives, disconnects. */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
    /**
     * Incremented by onMessageReceived, which runs on the main looper while waitFor idles it, so
     * the check in waitFor reads it on the same thread.
     */
    private int received;

    @Test
    public void chat() throws InterruptedException {
        ChatServer server = ChatServer.open();
        // The provider calls onSuccess at once, within the callback, and returns Unit.INSTANCE
        // because the provider is a function that returns Kotlin's Unit.
        ChatRoom room = new ChatRoom(server.url(), callback -> {
            callback.onSuccess(new ChatToken("lobby:ana:SEND_MESSAGE", null, null));
            return Unit.INSTANCE;
        }, 3, "example");
        room.setListener(new ChatRoomListener() {
            @Override public void onConnecting(ChatRoom room) { System.out.println("Connecting to " + server.url()); }
            @Override public void onConnected(ChatRoom room) { System.out.println("Connected"); }
            @Override public void onDisconnected(ChatRoom room, DisconnectReason reason) {
                System.out.println("Disconnected: " + reason);
            }
            @Override public void onMessageReceived(ChatRoom room, ChatMessage message) {
                received++;
                System.out.println(message.getSender().getUserId() + " at " + message.getSendTime().toInstant()
                        + ": " + message.getContent());
            }
            // The room's other events are ignored.
            @Override public void onEventReceived(ChatRoom room, ChatEvent event) {}
            @Override public void onMessageDeleted(ChatRoom room, DeleteMessageEvent event) {}
            @Override public void onUserDisconnected(ChatRoom room, DisconnectUserEvent event) {}
        });
        room.connect();
        waitFor(() -> room.getState() == ChatRoom.State.CONNECTED);
        // Passes null as the second argument, so no per-message callback is registered.
        room.sendMessage(new SendMessageRequest("Hello!"), null);
        room.sendMessage(new SendMessageRequest("Anyone here?"), null);
        // The test expects both of its own messages to arrive back through onMessageReceived.
        waitFor(() -> received == 2);
        room.disconnect();
        server.stop();
    }

    /** Runs the main looper, where the room calls back, until {@code done}. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Tries at most 500 times with 10 ms sleeps, so it fails after roughly five seconds if
        // done never becomes true.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 500) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}

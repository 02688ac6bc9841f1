/*
 * Stand-in for the chat service's backend, which is not part of this project: a small WebSocket
 * chat server on loopback for tests and examples. It reads the room, the user and what they may
 * do from the token the client sends as its WebSocket protocol, in this stand-in's own format
 * "room:user:ACTION+ACTION" (the request actions allowed). It relays each message to every
 * connection of the room, confirms a request to its sender by request id, turns delete and
 * disconnect requests into their events (closing the disconnected user's connections), sends
 * events of its own (standing for the backend) and answers a request that the token does not
 * allow, or a malformed one, with an error.
 */
package com.amazonaws.ivs.chat.messaging.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class ChatServer extends WebSocketServer {
    private record User(String room, String id, List<String> actions) {}

    private final CountDownLatch started = new CountDownLatch(1);

    /**
     * One decoder thread: a connection's handshake is done, and the connection is in the room,
     * before another connection's next request is read.
     */
    private ChatServer() {
        super(new InetSocketAddress("127.0.0.1", 0), 1);
    }

    /** Starts a server on a free loopback port. */
    public static ChatServer open() throws InterruptedException {
        ChatServer server = new ChatServer();
        server.start();
        server.started.await();
        return server;
    }

    /** The URL a chat room connects to. */
    public String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    /** Sends an event to every connection of the room, as the backend does. */
    public void sendEvent(String room, String name, Map<String, String> attributes) {
        JsonObject event = entity("EVENT", null);
        event.addProperty("EventName", name);
        JsonObject values = new JsonObject();
        attributes.forEach(values::addProperty);
        event.add("Attributes", values);
        broadcast(room, event);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String[] token = handshake.getFieldValue("Sec-WebSocket-Protocol").split(":", 3);
        if (token.length < 3) {
            conn.close(CloseFrame.POLICY_VALIDATION, "Invalid token");
            return;
        }
        conn.setAttachment(new User(token[0], token[1], List.of(token[2].split("\\+"))));
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        User user = conn.getAttachment();
        JsonObject request;
        try {
            request = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            request = new JsonObject();
        }
        String requestId = string(request, "RequestId");
        String action = String.valueOf(string(request, "Action"));
        String required = switch (action) {
            case "SEND_MESSAGE" -> "Content";
            case "DELETE_MESSAGE" -> "Id";
            case "DISCONNECT_USER" -> "UserId";
            default -> null;
        };
        if (required == null || string(request, required) == null) {
            error(conn, requestId, 400, "Malformed request");
        } else if (!user.actions().contains(action)) {
            error(conn, requestId, 403, action + " is not allowed");
        } else if (action.equals("SEND_MESSAGE")) {
            JsonObject message = entity("MESSAGE", requestId);
            message.addProperty("Content", string(request, "Content"));
            copy(request, message, "Attributes");
            JsonObject sender = new JsonObject();
            sender.addProperty("UserId", user.id());
            message.add("Sender", sender);
            broadcast(user.room(), message);
        } else {
            boolean delete = action.equals("DELETE_MESSAGE");
            JsonObject event = entity("EVENT", requestId);
            event.addProperty("EventName", delete ? "aws:DELETE_MESSAGE" : "aws:DISCONNECT_USER");
            JsonObject attributes = new JsonObject();
            attributes.addProperty(delete ? "MessageID" : "UserId", string(request, required));
            copy(request, attributes, "Reason");
            event.add("Attributes", attributes);
            broadcast(user.room(), event);
            for (WebSocket other : getConnections()) {
                User target = other.getAttachment();
                if (!delete && target != null && target.room().equals(user.room())
                        && target.id().equals(string(request, "UserId"))) {
                    other.close(CloseFrame.NORMAL, "Disconnected");
                }
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

    @Override
    public void onError(WebSocket conn, Exception ex) {}

    @Override
    public void onStart() {
        started.countDown();
    }

    private void broadcast(String room, JsonObject entity) {
        for (WebSocket conn : getConnections()) {
            User user = conn.getAttachment();
            if (user != null && user.room().equals(room)) {
                conn.send(entity.toString());
            }
        }
    }

    private void error(WebSocket conn, String requestId, int code, String message) {
        JsonObject error = entity("ERROR", requestId);
        error.addProperty("ErrorCode", code);
        error.addProperty("ErrorMessage", message);
        conn.send(error.toString());
    }

    private static JsonObject entity(String type, String requestId) {
        JsonObject entity = new JsonObject();
        entity.addProperty("Type", type);
        entity.addProperty("Id", UUID.randomUUID().toString());
        entity.addProperty("RequestId", requestId);
        entity.addProperty("SendTime", Instant.now().toString());
        return entity;
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : null;
    }

    private static void copy(JsonObject from, JsonObject to, String key) {
        if (from.has(key)) {
            to.add(key, from.get(key));
        }
    }
}

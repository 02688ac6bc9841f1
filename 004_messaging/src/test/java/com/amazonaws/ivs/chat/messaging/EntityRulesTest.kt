/*
 * Checks how chat entities are read. A typed system event is built from a generic ChatEvent only
 * when its name matches the type and its required attribute is present. Whether a name is a system
 * event depends on a prefix, matched in any case. A WebSocket URL is either derived from a region
 * or accepted whole.
 */
package com.amazonaws.ivs.chat.messaging

import com.amazonaws.ivs.chat.messaging.entities.ChatEvent
import com.amazonaws.ivs.chat.messaging.entities.DeleteMessageEvent
import com.amazonaws.ivs.chat.messaging.entities.DisconnectUserEvent
import com.amazonaws.ivs.chat.messaging.utils.makeWebSocketUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class EntityRulesTest {
    /**
     * One fixed Date is shared by all events, so equality checks compare the same instant.
     */
    private val time = Date(1_000)

    @Test
    fun deleteMessageEventIsReadFromItsSystemEvent() {
        val attributes = mapOf("MessageID" to "m1", "Reason" to "spam")
        val event = DeleteMessageEvent.from(ChatEvent("e1", DeleteMessageEvent.NAME, time, "r1", attributes))
        // The typed event keeps the full attribute map besides the fields it read from it.
        assertEquals(DeleteMessageEvent("e1", "m1", "spam", time, "r1", attributes), event)

        // A missing Reason attribute gives a null reason, not an error.
        assertNull(DeleteMessageEvent.from(ChatEvent("e2", DeleteMessageEvent.NAME, time, null, mapOf("MessageID" to "m2"))).reason)
        assertThrows(IllegalArgumentException::class.java) {
            // A literal name that is not DeleteMessageEvent.NAME is rejected even though the
            // attributes are valid.
            DeleteMessageEvent.from(ChatEvent("e3", "aws:delete_message", time, null, attributes))
        }
        assertThrows(IllegalArgumentException::class.java) {
            // Without MessageID the event cannot be read, so it throws.
            DeleteMessageEvent.from(ChatEvent("e4", DeleteMessageEvent.NAME, time, null, mapOf("Reason" to "x")))
        }
    }

    @Test
    fun disconnectUserEventIsReadFromItsSystemEvent() {
        val attributes = mapOf("UserId" to "u1")
        val event = DisconnectUserEvent.from(ChatEvent("e1", DisconnectUserEvent.NAME, time, null, attributes))
        assertEquals("u1", event.userId)
        assertNull(event.reason)
        assertEquals(attributes, event.attributes)

        assertThrows(IllegalArgumentException::class.java) {
            // The name of a different event type is rejected.
            DisconnectUserEvent.from(ChatEvent("e2", DeleteMessageEvent.NAME, time, null, attributes))
        }
        assertThrows(IllegalArgumentException::class.java) {
            // An event with no attributes at all lacks UserId and throws.
            DisconnectUserEvent.from(ChatEvent("e3", DisconnectUserEvent.NAME, time))
        }
    }

    @Test
    fun systemEventsAreThoseWithTheAwsPrefixInAnyCase() {
        assertTrue(ChatEvent("e", "AWS:X", time).isSystemEvent)
        // The prefix alone is enough.
        assertTrue(ChatEvent("e", "aws:", time).isSystemEvent)
        // The prefix counts only at the start of the name.
        assertFalse(ChatEvent("e", "custom:aws", time).isSystemEvent)
    }

    @Test
    fun webSocketUrlComesFromARegionOrIsGivenWhole() {
        // A bare region becomes a secure WebSocket host for that region.
        assertEquals("wss://edge.ivschat.us-west-2.amazonaws.com", makeWebSocketUrl("us-west-2"))
        assertEquals("ws://127.0.0.1:8080", makeWebSocketUrl("ws://127.0.0.1:8080"))
        assertEquals("wss://chat.example", makeWebSocketUrl("wss://chat.example"))
        // A slash makes the text neither a region nor a URL.
        assertThrows(IllegalArgumentException::class.java) { makeWebSocketUrl("us/west") }
        // Only ws and wss URLs pass through whole; other schemes throw.
        assertThrows(IllegalArgumentException::class.java) { makeWebSocketUrl("https://chat.example") }
    }
}

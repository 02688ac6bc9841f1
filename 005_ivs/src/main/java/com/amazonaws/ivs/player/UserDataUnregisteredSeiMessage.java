/*
 * Carries one SEI message's UUID, timestamp and payload bytes, parsing the UUID from its text form
 * on construction.
 */
package com.amazonaws.ivs.player;

import java.util.UUID;

public class UserDataUnregisteredSeiMessage extends SeiMessage {
    public final UUID uuid;
    public final long timestamp;
    public final byte[] data;

    public UserDataUnregisteredSeiMessage(String uuid, long timestamp, byte[] data) {
        // Throws IllegalArgumentException when the string is not a valid UUID.
        this.uuid = UUID.fromString(uuid);
        this.timestamp = timestamp;
        this.data = data;
    }
}

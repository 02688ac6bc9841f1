/*
 * Holds one unregistered user-data SEI payload: its UUID, timestamp and raw bytes.
 */
package com.amazonaws.ivs.broadcast;

import java.util.UUID;

public class UserDataUnregisteredSeiMessage extends SeiMessage {
    public UserDataUnregisteredSeiMessage(String uuid, long timestamp, byte[] data) {
        // UUID.fromString throws IllegalArgumentException on a malformed string.
        this.uuid = UUID.fromString(uuid);
        this.timestamp = timestamp;
        this.data = data;
    }

    public final UUID uuid;
    public final long timestamp;
    public final byte[] data;
}

package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Participant details. Both maps are mutable HashMaps held by final references, so only their
 * contents can change.
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public class ParticipantInfo {
    public enum Capabilities { PUBLISH, SUBSCRIBE }
    /**
     * Current id for the participant.
     */
    public final String participantId;
    /**
     * Current user id for the participant.
     */
    public final String userId;
    /**
     * Returns the participant's capabilities.
     */
    public final EnumSet<Capabilities> capabilities;
    /**
     * Tells if this is a local participant.
     */
    public final boolean isLocal;
    public final HashMap<String, String> userInfo;
    /**
     * The attributes added to this participant.
     */
    public final Map<String, String> attributes;

    /**
     * The two flags map to PUBLISH and SUBSCRIBE; when both are false the capability set is empty.
     * userInfo always starts empty here.
     */
    ParticipantInfo(final String participantId, final String userId, final boolean puberCap, final boolean suberCap, final boolean isLocal){
        this.participantId = participantId;
        this.userId = userId;
        this.capabilities = EnumSet.noneOf(Capabilities.class);
        if (puberCap) {
            this.capabilities.add(Capabilities.PUBLISH);
        }
        if (suberCap) {
            this.capabilities.add(Capabilities.SUBSCRIBE);
        }
        this.isLocal = isLocal;
        this.userInfo = new HashMap<>();
        this.attributes = new HashMap<>();
    }

    // Called by native code
    @SuppressWarnings("unused")
    private void addAttribute(final String key, final String val) {
        // If a key repeats, the later value replaces the earlier one.
        this.attributes.put(key, val);
    }
}

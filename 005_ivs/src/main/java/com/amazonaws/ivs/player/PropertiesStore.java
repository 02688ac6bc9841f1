/*
 * Holds one JSONObject of properties sent with analytics events. Fixed platform values and a
 * random session id are set once at construction, and the player position is refreshed on every
 * get. get returns a fresh object holding only the COMMON_PROPERTIES keys, so changes to the
 * returned object do not reach the stored one.
 */
package com.amazonaws.ivs.player;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Captures global and event-specific properties ready for sending along
 * with the analytics events to the back-end.
 */
class PropertiesStore {

    private static final String KEY_PLATFORM = "platform";
    private static final String KEY_OS_NAME = "os_name";
    private static final String KEY_TIME = "time";

    private static final String KEY_BACKEND = "backend";

    private static final String KEY_PLAY_SESSION_ID = "play_session_id";

    private final JSONObject properties;
    /**
     * Only these keys are copied into what get returns, so a key put into properties but not
     * listed here is not sent.
     */
    private static final String[] COMMON_PROPERTIES = {KEY_BACKEND, KEY_OS_NAME, KEY_PLATFORM, KEY_PLAY_SESSION_ID, KEY_TIME};

    private final MediaPlayer player;

    private final UUID uuid;

    PropertiesStore(final MediaPlayer player) {
        this.player = player;
        properties = new JSONObject();
        // One UUID per store, so every event built from this store shares the same
        // play_session_id.
        uuid = UUID.randomUUID();
        initialize(properties);
    }

    void initialize(final JSONObject props) {
        try {
            properties.put(KEY_BACKEND, "playercore");
            properties.put(KEY_OS_NAME, "android");
            properties.put(KEY_PLATFORM, "android");

            properties.put(KEY_PLAY_SESSION_ID, uuid.toString());
        } catch (final JSONException jsone) {
            Logging.w("Failed to initialilze properties", jsone);
        }
    }

    void update(final JSONObject props) {
        try {
            // Overwrites the previous time, so each get reports the position at the moment it is
            // called.
            properties.put(KEY_TIME, player.getPosition());
        } catch (final JSONException jsone) {
            Logging.w("Failed to add properties", jsone);
        }
    }

    JSONObject get(final Analytics.Event event) {
        update(properties);

        try {
            return new JSONObject(properties, COMMON_PROPERTIES);
        } catch (final JSONException jsone) {
            Logging.w("Failed to create properties copy", jsone);
            // On failure the event still gets an object, just an empty one.
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}

package com.amazonaws.ivs.player;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds session configuration values, including additional properties
 * that are sent with analytics events.
 */
public class SessionConfig {
    /**
     * Holds nested "adaptiveBitrate" and "analytics"."additionalEventProperties" objects that the
     * setters write into.
     */
    private final JSONObject data = new JSONObject();

    public SessionConfig() {
        // The nested objects must exist before any setter runs, because setters reach them with
        // getJSONObject. If building them fails, every later setter throws, logs and leaves data
        // unchanged.
        try {
            data.put("adaptiveBitrate", new JSONObject());
            data.put("analytics", new JSONObject().put("additionalEventProperties", new JSONObject()));
        } catch (JSONException e) {
            Logging.w("Could not construct session data", e);
        }
    }

    /**
     * Add the property to be sent with analytics events.
     *
     * @param name the name of the property
     * @param value the value of the property
     *
     * @returns the current instance of the config object to allow for chaining of the calls
     */
    public <T> SessionConfig addAnalyticsProperty(@NonNull String name, @NonNull T value) {
        try {
            // A repeated name overwrites the earlier value. On failure the call only logs and
            // still returns this.
            data.getJSONObject("analytics").getJSONObject("additionalEventProperties").put(name, value);
        } catch (JSONException e) {
            Logging.w("Could not add an additional analytics property", e);
        }
        return this;
    }

    /**
     * Add the property to be sent with analytics events.
     *
     * @param name the name of the property
     * @param value the value of the property
     * @returns the current instance of the config object to allow for chaining of the calls
     * @hide
     */
    public SessionConfig addAnalyticsProperty(@NonNull String name, @NonNull Integer value) {
        try {
            data.getJSONObject("analytics").getJSONObject("additionalEventProperties").put(name, value);
        } catch (JSONException e) {
            Logging.w("Could not add an additional analytics property", e);
        }
        return this;
    }

    /**
     * Enable or disable Size Filter for Adaptive Bitrate.
     * @hide
     */
    public SessionConfig setAdaptiveBitrateSurfaceSizeFilterEnabled(boolean enabled) {
        try {
            data.getJSONObject("adaptiveBitrate").put("surfaceSizeFilterEnabled", enabled);
        } catch (JSONException e) {
            Logging.w("Failed to update configuration ", e);
        }
        return this;
    }

    /**
     * Returns the live object rather than a copy, so later setter calls show up in it.
     */
    JSONObject get() {
        return data;
    }
}

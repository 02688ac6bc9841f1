package com.amazonaws.ivs.player;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player feature whose settings come from experiments and from the device config. Its key names
 * its group in the player configuration.
 */
abstract class IVSFeature<C extends IVSFeature.IVSConfig<C>> {

    /**
     * Settings of a feature: its public fields marked with Json are read from JSON.
     */
    static class IVSConfig<T extends IVSConfig<T>> {
        void updateWithJson(JSONObject json) throws JSONException {
            ConfigurationParser.updateConfigurationFromJson(json, this);
        }

        @SuppressWarnings("unchecked")
        T asImpl() {
            return (T) this;
        }
    }

    final String key;
    final IVSConfig<C> config;
    boolean isEnabled = true;
    Platform platform;
    long nativeHandle;

    IVSFeature(String key, IVSConfig<C> config) {
        this.key = key;
        this.config = config;
    }

    abstract void overrideWith(Experiments experiments) throws JSONException;

    abstract void overrideWith(JSONObject payload) throws JSONException;

    String getPropertyHolderKey() {
        return key;
    }

    JSONObject getCriteriaForFeature() throws JSONException {
        return new JSONObject();
    }

    /**
     * Applies the device config entry under getPropertyHolderKey() and returns it, or an empty
     * object when there is none.
     */
    JSONObject overrideWithPayload(DeviceConfigPropertyHolder propertyHolder) throws JSONException {
        JSONObject payload = propertyHolder.getJsonObjectValue(getPropertyHolderKey());
        if (payload == null) {
            payload = new JSONObject();
        }
        overrideWith(payload);
        return payload;
    }

    protected void reportError(RuntimeException runtimeException) {
        Logging.w("Feature " + key + " failed", runtimeException);
    }

    protected void reportAnalyticsEvent(Object event) {
        Logging.d("Feature " + key + " event " + event);
    }
}

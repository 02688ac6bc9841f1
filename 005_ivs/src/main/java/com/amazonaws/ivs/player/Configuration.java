/*
 * Builds a nested JSON configuration tree keyed by group name, starting from fixed defaults and
 * then layering session data, experiment assignments and per-feature device-config payloads over
 * it. Features go into a list; if experiments are already set, each one is overridden with them as
 * it registers, and experimental or super-resolution features also get an assignment entry under
 * the experiments group. Later overrides use a recursive deep merge: nested objects combine key by
 * key, and any other value replaces the old one. Call order matters: overrideWith(Experiments)
 * must come before registerFeature, and features must be registered before the device-config
 * override reaches them.
 */
package com.amazonaws.ivs.player;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Configuration {
    static final String KEY_CODEC = "codecConfigs";
    static final String KEY_RESOLUTION_FILTER_MODE = "resolutionFilterMode";
    static final String KEY_SURFACE_SIZE_FILTER_ENABLED = "surfaceSizeFilterEnabled";
    static final String KEY_USE_SOURCE_GROUP_BUFFER_REPLACEMENT = "useSourceGroupBufferReplacement";
    static final String KEY_OOB_SUBTITLES_ENABLED = "enabled";
    static final String KEY_SEI_MESSAGES_ENABLED = "seiMessagesEnabled";
    /**
     * Root of the tree. Each top-level key is a Group key holding a JSONObject, and all of them
     * are created by loadDefaults in the constructor.
     */
    private final JSONObject configuration = new JSONObject();
    private final ArrayList<IVSFeature<?>> features = new ArrayList<>();
    /**
     * Stays null until overrideWith(Experiments) is called; registerFeature checks it before
     * fillExperimentData reads from it.
     */
    private Experiments experiments;

    static final String VALUE_ASPECT_RATIO = "aspectRatio";

    /**
     * Maps each top-level group of the tree to its JSON key.
     */
    enum Group {
        ADAPTIVE_BITRATE("adaptiveBitrate"),
        ANALYTICS("analytics"),
        EXPERIMENT("experiments"),
        MEDIA("media"),
        OUT_OF_BANDS_SUBTITLES("outOfBandsSubtitles");

        Group(String k) {
            key = k;
        }
        final String key;
    }

    Configuration() {
        loadDefaults();
    }

    /**
     * Experiments are applied only at registration time, so features registered before
     * overrideWith(Experiments) never get them. A JSONException is logged, and the feature is
     * still added to the list.
     */
    protected void registerFeature(IVSFeature<?> feature) {
        if (experiments != null) {
            try {
                feature.overrideWith(experiments);
                if (feature instanceof Experimental) {
                    // Relies on loadDefaults having created the experiments group; the entry is
                    // stored under the experiment's enum name.
                    Experiments.Experiment descriptions = ((Experimental) feature).getDescription();
                    ((JSONObject)configuration.get(Group.EXPERIMENT.key)).put(descriptions.name(), fillExperimentData(descriptions));
                }
                // A super-resolution feature also records the ANDROID_GPU experiment, so a feature
                // that is both kinds writes two entries.
                if (feature instanceof SuperResolution) {
                    ((JSONObject)configuration.get(Group.EXPERIMENT.key)).put(Experiments.Experiment.ANDROID_GPU.name(), fillExperimentData(Experiments.Experiment.ANDROID_GPU));
                }
            } catch (JSONException jsone) {
                Logging.w("Failed to update feature with experiments", jsone);
            }
        }
        features.add(feature);
    }

    /**
     * All puts share one try, so a failure part way leaves the later groups missing. The defaults
     * enable source-group buffer replacement and SEI readers, disable surface-size filtering and
     * out-of-band subtitles, and start analytics and experiments as empty objects.
     */
    void loadDefaults() {
        try {
            JSONObject adaptiveBitrate = new JSONObject();
            adaptiveBitrate.put(KEY_USE_SOURCE_GROUP_BUFFER_REPLACEMENT, true);
            adaptiveBitrate.put(KEY_SURFACE_SIZE_FILTER_ENABLED, false);
            configuration.put(Group.ADAPTIVE_BITRATE.key, adaptiveBitrate);
            JSONObject analytics = new JSONObject();
            configuration.put(Group.ANALYTICS.key, analytics);
            JSONObject media = new JSONObject();
            media.put(KEY_CODEC, new JSONArray());
            JSONObject readers = new JSONObject();
            readers.put(KEY_SEI_MESSAGES_ENABLED, true);
            media.put("readers", readers);
            configuration.put(Group.MEDIA.key, media);

            JSONObject oobSubstites = new JSONObject();
            oobSubstites.put(KEY_OOB_SUBTITLES_ENABLED, false);
            configuration.put(Group.OUT_OF_BANDS_SUBTITLES.key, oobSubstites);

            JSONObject expeirments = new JSONObject();
            configuration.put(Group.EXPERIMENT.key, expeirments);
        } catch (JSONException jsone) {
            Logging.w("Failed to load default configurations", jsone);
        }
    }

    /**
     * Merges the session JSON over the whole tree, so its top-level keys must be group keys.
     * Example: {"adaptiveBitrate":{"surfaceSizeFilterEnabled":true}} flips only that flag and
     * keeps useSourceGroupBufferReplacement true.
     */
    void overrideWith(SessionConfig additionalEventProperties) {
        try {
            merge(additionalEventProperties.get(), this.configuration);
        } catch (JSONException jsone) {
            Logging.w("Failed to update configurations with session data", jsone);
        }
    }

    void overrideWith(Experiments experiments) {
        this.experiments = experiments;
    }

    /**
     * Every feature computes its payload, but only enabled features are merged, each into the
     * group named by its own key. An exception stops the loop, so later features are skipped.
     */
    void overrideWith(DeviceConfigPropertyHolder propertyHolder) {
        try {
            for (IVSFeature<?> feature : features) {
                JSONObject payload = feature.overrideWithPayload(propertyHolder);
                if (feature.isEnabled) {
                    // we need to make sure this group exists so we have something in
                    // no-arg case
                    if (!configuration.has(feature.key))
                        configuration.put(feature.key, new JSONObject());
                    merge(payload, configuration.getJSONObject(feature.key));
                }
            }
        } catch (JSONException jsone) {
            Logging.w("Failed to update configurations from device config", jsone);
        }
    }

    /**
     * Recreates the readers object when it is absent or is not an object, then sets the flag
     * inside it.
     */
    void setSEIMessagesEnabled(boolean enabled) {
        try {
            JSONObject media = (JSONObject) configuration.get(Group.MEDIA.key);
            JSONObject readers = media.optJSONObject("readers");
            if (readers == null) {
                readers = new JSONObject();
                media.put("readers", readers);
            }
            readers.put(KEY_SEI_MESSAGES_ENABLED, enabled);
        } catch (JSONException jsone) {
            Logging.w("Failed to set SEI messages enabled", jsone);
        }
    }

    /**
     * Returns null when the group or the key is absent.
     */
    String getString(Group group, String key) {
        if (configuration.has(group.key)) {
            return configuration.optJSONObject(group.key).optString(key, null);
        }
        return null;
    }

    /**
     * Returns false when the group or the key is absent.
     */
    boolean getBoolean(Group group, String key) {
        if (configuration.has(group.key)) {
            return configuration.optJSONObject(group.key).optBoolean(key);
        }
        return false;
    }

    @Override
    public String toString() {
        return configuration.toString();
    }

    /**
     * Called only from registerFeature after its null check, so the experiments field is set here.
     */
    private JSONObject fillExperimentData(Experiments.Experiment experiment) throws JSONException {
        JSONObject experimentData = new JSONObject();
        experimentData.put("id", experiment.id);
        experimentData.put("assignment", experiments.getAssignedGroup(experiment));
        experimentData.put("version", experiments.getVersion(experiment));
        experimentData.put("type", experiments.getType(experiment));
        return experimentData;
    }

    /**
     * Keys missing from the target are copied as they are. A key that exists recurses when the
     * source value is an object; otherwise, arrays included, the value replaces the old one.
     * Example: target {"a":{"x":1,"y":2}} merged with source {"a":{"y":3},"b":4} gives
     * {"a":{"x":1,"y":3},"b":4}. If getJSONObject throws, the keys merged before it stay applied.
     */
    private void merge(JSONObject source, JSONObject target) throws JSONException {
        @SuppressWarnings("unchecked") Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.get(key);
            if (!target.has(key)) {
                // new value for "key":
                target.put(key, value);
            } else {
                // existing value for "key" - recursively deep merge:
                if (value instanceof JSONObject) {
                    merge((JSONObject) value, target.getJSONObject(key));
                } else {
                    target.put(key, value);
                }
            }
        }
    }
}

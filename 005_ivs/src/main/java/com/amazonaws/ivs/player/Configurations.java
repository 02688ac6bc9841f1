/*
 * Holds settings in one JSON object keyed by group name, each group being an object of settings.
 * The constructor fills the defaults: analytics module "control", staging true, and an empty codec
 * list. overrideWith then rewrites the analytics entries from experiment groups and may append an
 * hvc1 codec entry. getString and getBoolean read values back, falling back to null or false when
 * a group or key is missing.
 */
package com.amazonaws.ivs.player;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The default parameters for analytics and for what codecs are enabled for use. This
 * type is only intended to be a single-source of configuration parameters
 * used internally.
 */
class Configurations {

    /**
     * Each constant's key is the top-level JSON name of its settings object.
     */
    enum Group {
        ANALYTICS("analytics"),
        MEDIA("media"),
        ;

        final String key;

        Group(String name) {
            this.key = name;
        }
    }

    static final String KEY_MODULE = "module";
    static final String KEY_STAGING = "staging";
    static final String KEY_CODEC = "codecConfigs";

    private final JSONObject configuration;

    Configurations() {
        this.configuration = new JSONObject();
        // Load the default configurations into the map
        loadDefaults();
    }

    /**
     * put replaces whole group objects, so calling this again discards any earlier overrides and
     * appended codec entries.
     */
    void loadDefaults() {
        try {
            JSONObject analytics = new JSONObject();
            analytics.put(KEY_MODULE, "control");
            analytics.put(KEY_STAGING, true);
            this.configuration.put(Group.ANALYTICS.key, analytics);

            JSONObject media = new JSONObject();
            media.put(KEY_CODEC, new JSONArray());
            this.configuration.put(Group.MEDIA.key, media);
        } catch (JSONException jsone) {
            Logging.w("Failed to load default configurations", jsone);
        }
    }

    /**
     * Relies on loadDefaults having created both groups; otherwise getJSONObject throws, the
     * exception is logged, and the remaining steps are skipped.
     */
    void overrideWith(Experiments experiments) {
        try {
            JSONObject analytics = configuration.getJSONObject(Group.ANALYTICS.key);
            String analyticsGroup = experiments.getAssignedGroup(Experiments.Experiment.ANALYTICS_MODULE);
            analytics.put(KEY_MODULE, analyticsGroup);
            // Staging is true only for the group "ivs_staging"; for example, "control" gives
            // false.
            analytics.put(KEY_STAGING, "ivs_staging".equals(analyticsGroup));

            // The codec array is changed in place, so entries added below land inside the stored
            // configuration.
            JSONArray codecConfig = configuration.getJSONObject(Group.MEDIA.key).getJSONArray(KEY_CODEC);
            String hevcGroup = experiments.getAssignedGroup(Experiments.Experiment.HEVC);
            // "forceOn" adds an entry that skips platform checks, while "control" or "holdback"
            // add one that disables hvc1; any other group adds nothing.
            if ("forceOn".equals(hevcGroup)) {
                JSONObject setting = new JSONObject();
                setting.put("skipPlatformSupportChecks", true);

                JSONObject hevc = new JSONObject();
                hevc.put("codecString", "hvc1");
                hevc.put("setting", setting);

                codecConfig.put(hevc);
            } else if ("control".equals(hevcGroup) || "holdback".equals(hevcGroup)) {
                JSONObject setting = new JSONObject();
                setting.put("disableUse", true);

                JSONObject hevc = new JSONObject();
                hevc.put("codecString", "hvc1");
                hevc.put("setting", setting);

                codecConfig.put(hevc);
            }
        } catch (JSONException jsone) {
            Logging.w("Failed to update configurations with experiments", jsone);
        }
    }

    String getString(Group group, String key) {
        if (configuration.has(group.key)) {
            // optString with a null fallback returns null when the key is absent.
            return configuration.optJSONObject(group.key).optString(key, null);
        }
        return null;
    }

    boolean getBoolean(Group group, String key) {
        if (configuration.has(group.key)) {
            // optBoolean returns false for an absent key.
            return configuration.optJSONObject(group.key).optBoolean(key);
        }
        return false;
    }

    @Override
    public String toString() {
        return configuration.toString();
    }
}

/*
 * Decides, from experiment-supplied flags, whether playback goes through the media sink JNI path,
 * with a separate gate for DRM content. A non-null JSON experiment is merged into the shared
 * Config and marks the feature enabled, while the Experiments-based override does nothing.
 * Matching criteria come from the inherited platform's device properties.
 */
package com.amazonaws.ivs.player;

import com.amazonaws.ivs.player.json.Json;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class MediaSinkFeature extends IVSFeature<MediaSinkFeature.Config> implements Experimental {

    @Override
    public Experiments.Experiment getDescription() {
        return Experiments.Experiment.ANDROID_MEDIA_SINK;
    }

    public static class Config extends IVSFeature.IVSConfig<Config> {
        /**
         * Both flags start false, so the JNI path stays off until an experiment payload turns them
         * on.
         */
        @Json public boolean enableMediaSinkJNI = false;
        @Json public boolean enableMediaSinkJNIForDrmContent = false;
    }

    MediaSinkFeature() {
        super("media_sink", new Config());
    }

    @Override
    public void overrideWith(Experiments experiments) throws JSONException {}

    @Override
    public void overrideWith(JSONObject experiment) throws JSONException {
        // A null payload leaves both the config and the enabled state unchanged.
        if (experiment != null) {
            config.updateWithJson(experiment);
            isEnabled = true;
        }
    }

    public Config getConfig() {
        return (Config) config;
    }

    @Override
    JSONObject getCriteriaForFeature() throws JSONException {
        JSONObject json = new JSONObject();
        // With no platform set, the criteria object is returned empty.
        if (platform != null) {
            Map<String, String> deviceProperties = platform.getDeviceProperties();
            json.put("customer", deviceProperties.get("customer"));
            json.put("appVersion", deviceProperties.get("app_version_code"));
            json.put("deviceOsVersion", deviceProperties.get("device_os_version"));
            json.put("deviceManufacturer", deviceProperties.get("device_manufacturer"));
            json.put("deviceModel", deviceProperties.get("device_model"));
        }
        return json;
    }

    /**
     * DRM content needs both flags: with enableMediaSinkJNI true and the DRM flag false, clear
     * content gets true and DRM content gets false.
     */
    public boolean shouldUseMediaSinkJNI(boolean forDrmContent) {
        if (!getConfig().enableMediaSinkJNI) {
            return false;
        }
        else if (forDrmContent && !getConfig().enableMediaSinkJNIForDrmContent) {
            return false;
        }
        return true;
    }

    public boolean shouldUsePlaybackSink() {
        return true;
    }
}

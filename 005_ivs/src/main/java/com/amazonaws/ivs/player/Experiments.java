package com.amazonaws.ivs.player;

import org.json.JSONObject;

/**
 * The experiment groups this player is assigned to, one entry per experiment id:
 * {"id": {"assignment": "group", "version": 1, "type": "type"}}.
 */
class Experiments {
    enum Experiment {
        ANALYTICS_MODULE("analytics_module"),
        HEVC("hevc"),
        ANDROID_GPU("android_gpu"),
        ANDROID_MEDIA_SINK("android_media_sink"),
        SUPER_RESOLUTION("super_resolution");

        final String id;

        Experiment(String id) {
            this.id = id;
        }
    }

    private final JSONObject assignments;

    Experiments(JSONObject assignments) {
        this.assignments = assignments;
    }

    /**
     * An experiment without an entry gives an empty group.
     */
    String getAssignedGroup(Experiment experiment) {
        return entry(experiment).optString("assignment");
    }

    int getVersion(Experiment experiment) {
        return entry(experiment).optInt("version");
    }

    String getType(Experiment experiment) {
        return entry(experiment).optString("type");
    }

    private JSONObject entry(Experiment experiment) {
        JSONObject entry = assignments.optJSONObject(experiment.id);
        return entry != null ? entry : new JSONObject();
    }
}

/*
 * Out-of-bands subtitles feature that starts disabled and is switched only by an "enabled" boolean
 * in a JSON experiment; Experiments-based overrides are ignored.
 */
package com.amazonaws.ivs.player;

import org.json.JSONException;
import org.json.JSONObject;

class OutOfBandsSubtitlesFeature extends NativeFeature {

    OutOfBandsSubtitlesFeature() {
        super("outOfBandsSubtitles");
        isEnabled = false;
    }

    @Override
    public String getPropertyHolderKey() {
        return "out_of_bands_subtitles";
    }

    @Override
    public void overrideWith(Experiments experiments) throws JSONException {}

    @Override
    public void overrideWith(JSONObject experiment) throws JSONException {
        super.overrideWith(experiment);

        // Without an "enabled" key the state stays as it was, disabled by default.
        if (experiment.has("enabled")) {
            isEnabled = experiment.getBoolean("enabled");
        }
    }
}

/*
 * Base for features with no Java-side config: it passes a null config upward and ignores JSON
 * experiment overrides by default.
 */
package com.amazonaws.ivs.player;

import org.json.JSONException;
import org.json.JSONObject;

abstract class NativeFeature extends IVSFeature<NativeFeature.NoConfig> {

    static class NoConfig extends IVSFeature.IVSConfig<NoConfig> {}

    NativeFeature(String experimentName) {
        super(experimentName, null);
    }

    @Override
    public void overrideWith(JSONObject experiment) throws JSONException {}
}

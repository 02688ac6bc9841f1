/*
 * Owns an experiment-gated GPU pipeline for upscaling video frames. An experiment assignment first
 * sets whether the feature is on and how far the transformer stage goes. init then builds an EGL
 * context, reads hardware info from it and sets up a VideoFrameTransformer, in that order because
 * each step needs the one before. getTransformer hands the transformer out only in the RUN state.
 * GL and EGL errors become GPU analytics events, and release frees everything in reverse order
 * along with the native handle.
 */
package com.amazonaws.ivs.player;

import android.content.Context;

import com.amazonaws.ivs.broadcast.Result;
import com.amazonaws.ivs.player.json.Json;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class SuperResolution extends IVSFeature<SuperResolution.Config> implements Releasable, Experimental {
    /**
     * Declaration order matters: init uses compareTo, so INITIALIZE and RUN both build the GPU
     * pipeline, while only RUN exposes it through getTransformer.
     */
    enum TransformerExperimentState {
        OFF(0),
        INITIALIZE(1),
        RUN(2);

        private int value;

        TransformerExperimentState(int v) {
            value = v;
        }
    }

    /**
     * Stays OFF unless overrideWith(Experiments) sees group "AB-1" or "AB-2".
     */
    TransformerExperimentState videoTransformerExperimentState = TransformerExperimentState.OFF;

    private Platform platform = null;
    private EGLManager eglManager = null;
    private HardwareInfo hardwareInfo = null;
    private VideoFrameTransformer upscaleRefiner = null;

    SuperResolution() {
        super("super_resolution", new Config());
        // Native state is created here and freed only in release, which then zeroes the handle.
        nativeHandle = Init();
    }

    boolean init(Context context, Platform platform) {
        assert context == context.getApplicationContext();
        // Stored before the early return so that getCriteriaForFeature can read device properties
        // even when the transformer is OFF.
        this.platform = platform;
        if (videoTransformerExperimentState.compareTo(TransformerExperimentState.INITIALIZE) < 0) {
            return false;
        }

        {
            // The EGL context comes first because HardwareInfo.create needs it to query the GPU.
            Result<EGLException, EGLManager> result = EGLManager.create();
            if (result.isError()) {
                reportError(result.getError());
                return false;
            }
            eglManager = result.getValue();
        }
        {
            Result<EGLException, HardwareInfo> result = HardwareInfo.create(context, eglManager);
            if (result.isError()) {
                reportError(result.getError());
                return false;
            }
            hardwareInfo = result.getValue();
        }
        // The transformer sends its errors through this class's reportError, so its GL failures
        // also become GPU analytics events.
        upscaleRefiner = new VideoFrameTransformer(this::reportError, this::reportAnalyticsEvent);
        if (!upscaleRefiner.init(eglManager, hardwareInfo)) {
            return false;
        }

        // Checked after the setup, so the GPU resources stay allocated even when the feature is
        // disabled and are freed only by release.
        if (!isEnabled) {
            return false;
        }

        return true;
    }

    VideoFrameTransformer getTransformer() {
        if (videoTransformerExperimentState.equals(TransformerExperimentState.RUN)) {
            return upscaleRefiner;
        }
        return null;
    }

    public static class Config extends IVSConfig<Config> {
        @Json(required = true)
        public boolean enabled = false;
    }

    @Override
    public void overrideWith(Experiments experiments) throws JSONException {
        {
            String intialGroup = experiments.getAssignedGroup(getDescription());
            // Only the "treatment" group turns the feature on; any other group leaves isEnabled
            // unchanged.
            if ("treatment".equals(intialGroup)) {
                isEnabled = true;
            }
        }
        {
            // This instance is built only to read its experiment description, which gives the
            // group name for the transformer stage.
            VideoFrameTransformer local = new VideoFrameTransformer(this::reportError, this::reportAnalyticsEvent);
            String group = experiments.getAssignedGroup(local.getDescription());
            if (group.equals("AB-1")) {
                videoTransformerExperimentState = TransformerExperimentState.INITIALIZE;
            } else if (group.equals("AB-2")) {
                videoTransformerExperimentState = TransformerExperimentState.RUN;
            }
        }
    }

    @Override
    public void overrideWith(JSONObject payload) throws JSONException {
        // A payload cannot enable a feature that the experiment left off, but its required
        // "enabled" value can switch an enabled feature off.
        if (!isEnabled) {
            return;
        }
        if (payload == null) {
            return;
        }

        config.updateWithJson(payload);
        isEnabled = config.asImpl().enabled;
    }

    @Override
    JSONObject getCriteriaForFeature() throws JSONException {
        Map<String, String> props = this.platform.getDeviceProperties();
        JSONObject userCriteria = new JSONObject();
        userCriteria.put("deviceManufacturer", props.get("device_manufacturer"));
        userCriteria.put("deviceModel", props.get("device_model"));
        userCriteria.put("deviceOsVersion", props.get("device_os_version"));
        return userCriteria;
    }

    @Override
    public void release() {
        // Each resource is null-checked because init can stop before creating it, and they are
        // released in reverse order of creation.
        if (upscaleRefiner != null) {
            upscaleRefiner.release();
        }
        if (hardwareInfo != null) {
            hardwareInfo.release();
        }
        if (eglManager != null) {
            eglManager.release();
        }
        Release(nativeHandle);
        nativeHandle = 0;
    }

    @Override
    public Experiments.Experiment getDescription() {
        return Experiments.Experiment.SUPER_RESOLUTION;
    }

    @Override
    protected void reportError(RuntimeException runtimeException) {
        if (runtimeException instanceof GLException) {
            GLException e = (GLException)runtimeException;
            // A GLException can carry several errors, and each one becomes its own analytics
            // event.
            for (GLError error : e.errors) {
                super.reportAnalyticsEvent(GPUAnalyticsEvent.createErrorEvent(hardwareInfo, error));
            }
        } else if (runtimeException instanceof EGLException) {
            EGLException e = (EGLException)runtimeException;
            // hardwareInfo is still null here when EGLManager.create failed, because that happens
            // before hardware info is read.
            super.reportAnalyticsEvent(GPUAnalyticsEvent.createErrorEvent(hardwareInfo, e));
        } else {
            super.reportError(runtimeException);
        }
    }

    private native long Init();

    private native void Release(long handle);

    private native String getSuperResPayload(long handle, String handshake);
}

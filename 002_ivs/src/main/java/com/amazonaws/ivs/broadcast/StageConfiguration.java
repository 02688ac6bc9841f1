/*
 * Bundles the mixer, video and audio settings for a stage, each created with its defaults at
 * construction, plus a mixer canvas size that starts at 720x1280 and is validated whenever it is
 * replaced. The constructor also reads two environment variables into internal override strings,
 * which stay empty when a variable is unset.
 */
package com.amazonaws.ivs.broadcast;

import android.os.Build;
import android.system.Os;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.P)
public class StageConfiguration {
    public BroadcastConfiguration.Mixer mixer = new BroadcastConfiguration.Mixer();
    public StageVideoConfiguration videoConfiguration;
    public StageAudioConfiguration audioConfiguration;

    private BroadcastConfiguration.Vec2 mixerCanvasSize = new BroadcastConfiguration.Vec2(720, 1280);

    // internal only - can be set by environment variable
    private String forceNode = "";
    private String forceProtocol = "";

    public StageConfiguration() {
        videoConfiguration = new StageVideoConfiguration();
        audioConfiguration = new StageAudioConfiguration();

        // Os.getenv returns null when the variable is absent, so the null checks keep the
        // empty-string defaults in that case.
        String forceNodeStr = Os.getenv("IVS_FORCE_NODE");
        if (forceNodeStr != null) {
            forceNode = forceNodeStr;
        }

        String forceProtocolStr = Os.getenv("IVS_FORCE_PROTOCOL");
        if (forceProtocolStr != null) {
            forceProtocol = forceProtocolStr;
        }
    }

    public BroadcastConfiguration.Vec2 getMixerCanvasSize() { return mixerCanvasSize; }
    public void setMixerCanvasSize(int width, int height) { setMixerCanvasSize(new BroadcastConfiguration.Vec2(width, height)); }
    public void setMixerCanvasSize(BroadcastConfiguration.Vec2 mixerCanvasSize) {
        // Each side must lie within 160 to 1920 inclusive, and the area must not exceed 2,073,600,
        // so exactly 1920x1080 passes. For example, 1920x1920 passes the side checks, but its
        // 3,686,400 pixels fail the area check. Nothing is stored when the check throws.
        if (mixerCanvasSize.x < 160 || mixerCanvasSize.x > 1920
                || mixerCanvasSize.y < 160 || mixerCanvasSize.y > 1920
                || mixerCanvasSize.x * mixerCanvasSize.y > 2.0736E6f) {
            throw new IllegalArgumentException("Size width (" + mixerCanvasSize.x + ") and height (" + mixerCanvasSize.y + ") must be between 160 and 1920, and total pixels must be fewer than 2,073,600");
        }

        this.mixerCanvasSize = mixerCanvasSize;
    }
}

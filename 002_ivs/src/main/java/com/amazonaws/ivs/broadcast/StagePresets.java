/*
 * Offers ready-made simulcast layer settings for local video, each built once as a static constant
 * through Layer.with with a lambda that configures the layer it is given and returns it. Every
 * preset targets 15 frames per second and uses a portrait size whose width matches the named
 * resolution. The max bitrate rises with size, from 120 kbps at 160 wide to 2.5 Mbps at 720 wide.
 */
package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.P)
public abstract class StagePresets {
    public static final class SimulcastLocalLayer {
        // 360p Native
        public static final StageVideoConfiguration.Simulcast.Layer DEFAULT_360 = StageVideoConfiguration.Simulcast.Layer.with($ -> {
            $.setMaxBitrate(600000);
            $.setMinBitrate(150000);
            // The height is computed as a float for a 9:16 portrait frame: 360 * 16 / 9 gives 640,
            // so this layer is 360x640.
            $.setSize(new BroadcastConfiguration.Vec2(360, 360 * 16.f/9));
            $.setTargetFramerate(15);
            return $;
        });
        // 270p Native
        public static final StageVideoConfiguration.Simulcast.Layer DEFAULT_270 = StageVideoConfiguration.Simulcast.Layer.with($ -> {
            $.setMaxBitrate(350000);
            $.setMinBitrate(100000);
            // 270 * 16 / 9 gives 480, so this layer is 270x480.
            $.setSize(new BroadcastConfiguration.Vec2(270, 270 * 16.f/9));
            $.setTargetFramerate(15);
            return $;
        });
        // 180p Native
        public static final StageVideoConfiguration.Simulcast.Layer DEFAULT_180 = StageVideoConfiguration.Simulcast.Layer.with($ -> {
            $.setMaxBitrate(150000);
            $.setMinBitrate(60000);
            // 180 * 16 / 9 gives 320, so this layer is 180x320.
            $.setSize(new BroadcastConfiguration.Vec2(180, 180 * 16.f/9));
            $.setTargetFramerate(15);
            return $;
        });
        // 160p Native
        public static final StageVideoConfiguration.Simulcast.Layer DEFAULT_160 = StageVideoConfiguration.Simulcast.Layer.with($ -> {
            $.setMaxBitrate(120000);
            $.setMinBitrate(60000);
            // The height is written out here: 160 * 16 / 9 is about 284.4, and 284 is that value
            // rounded down.
            $.setSize(new BroadcastConfiguration.Vec2(160, 284));
            $.setTargetFramerate(15);
            return $;
        });

        // 480p Native
        public static final StageVideoConfiguration.Simulcast.Layer DEFAULT_480 = StageVideoConfiguration.Simulcast.Layer.with($ -> {
            $.setMaxBitrate(1100000);
            $.setMinBitrate(250000);
            // 480 * 16 / 9 is about 853.3, and the literal 854 rounds it up. The 960 and 1280 used
            // below are the exact 9:16 heights for widths 540 and 720.
            $.setSize(new BroadcastConfiguration.Vec2(480, 854));
            $.setTargetFramerate(15);
            return $;
        });
        // 540p Native
        public static final StageVideoConfiguration.Simulcast.Layer DEFAULT_540 = StageVideoConfiguration.Simulcast.Layer.with($ -> {
            $.setMaxBitrate(1400000);
            $.setMinBitrate(300000);
            $.setSize(new BroadcastConfiguration.Vec2(540, 960));
            $.setTargetFramerate(15);
            return $;
        });
        // 720p Native
        public static final StageVideoConfiguration.Simulcast.Layer DEFAULT_720 = StageVideoConfiguration.Simulcast.Layer.with($ -> {
            $.setMaxBitrate(2500000);
            $.setMinBitrate(900000);
            $.setSize(new BroadcastConfiguration.Vec2(720, 1280));
            $.setTargetFramerate(15);
            return $;
        });
    }
}

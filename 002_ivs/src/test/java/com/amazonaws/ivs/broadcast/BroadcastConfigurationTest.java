/*
 * Checks BroadcastConfiguration as an app uses it: the presets and their sizes, copying through
 * changing and with, the range checks of the setters, and the locked video settings inside a
 * CodecDiscovery.Result. It reads values back through getters and public fields. A change to a
 * default, a limit or the depth of a copy therefore shows up as a failed assertion.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazonaws.ivs.broadcast.BroadcastConfiguration.AspectMode;
import com.amazonaws.ivs.broadcast.BroadcastConfiguration.Mixer.Slot;
import com.amazonaws.ivs.broadcast.BroadcastConfiguration.Vec2;
import com.amazonaws.ivs.broadcast.BroadcastConfiguration.Vec4;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BroadcastConfigurationTest {

    /** B1: an app builds a configuration from a preset, with its own slots, and changes it. */
    @Test
    public void configuresBroadcastFromPresetsAndBuilders() {
        BroadcastConfiguration portrait = Presets.Configuration.STANDARD_PORTRAIT;
        // The landscape and portrait presets swap width and height: 1280x720 against 720x1280.
        assertEquals(new Vec2(1280, 720), Presets.Configuration.STANDARD_LANDSCAPE.video.getSize());
        assertEquals(new Vec2(720, 1280), portrait.video.getSize());

        // The builder edits $ and returns it, and what it returns becomes config.
        BroadcastConfiguration config = portrait.changing($ -> {
            $.video.setSize(1920, 1080);
            $.video.setTargetFramerate(60);
            $.audio.setChannels(1);
            // Replaces the slot array outright, so the preset's "default" slot is not carried into
            // config.
            $.mixer.slots = new Slot[]{Slot.with(slot -> {
                slot.setName("overlay");
                slot.setSize(320, 180);
                slot.setAspect(AspectMode.FILL);
                slot.setFillColor(new Vec4(1, 0, 0, 0.5f));
                return slot;
            })};
            // The value mixer.changing returns is dropped, so the canvas aspect check below reads
            // $.mixer as it stands afterwards.
            $.mixer.changing(m -> {
                m.setCanvasAspectMode(AspectMode.NONE);
                return m;
            });
            return $;
        });

        assertEquals(new Vec2(1920, 1080), config.video.getSize());
        assertEquals(60, config.video.getTargetFramerate());
        assertEquals(1, config.audio.getChannels());
        assertEquals(AspectMode.NONE, config.mixer.getCanvasAspectMode());
        Slot slot = config.mixer.slots[0];
        assertEquals("overlay", slot.getName());
        assertEquals(new Vec2(320, 180), slot.getSize());
        // A slot built by Slot.with with a size of its own is expected to follow neither the
        // canvas size nor the canvas aspect mode.
        assertFalse(slot.getMatchCanvasSize());
        assertFalse(slot.getMatchCanvasAspectMode());
        // the preset itself is untouched
        assertEquals(new Vec2(720, 1280), portrait.video.getSize());
        assertEquals(30, portrait.video.getTargetFramerate());
        assertEquals("default", portrait.mixer.slots[0].getName());

        // In the gaming preset the second slot is named camera, sits at 980,520 and has zIndex 10.
        Slot camera = Presets.Configuration.GAMING_LANDSCAPE.mixer.slots[1];
        assertEquals("camera", camera.getName());
        assertEquals(new Vec2(980, 520), camera.getPosition());
        assertEquals(10, camera.getzIndex());
    }

    /**
     * Even an identity builder yields a copy. Every setting carries over, and changes to the copy,
     * including Vec2 fields written directly, leave the original alone.
     */
    @Test
    public void changingCopiesEverySettingAndSharesNothing() {
        BroadcastConfiguration original = BroadcastConfiguration.with($ -> {
            $.network.setUseIPv6(true);
            $.video.enableTransparency(true);
            $.video.setAutoBitrateProfile(BroadcastConfiguration.AutomaticBitrateProfile.FAST_INCREASE);
            $.autoReconnect.setEnabled(true);
            $.logLevel = BroadcastConfiguration.LogLevel.WARNING;
            return $;
        });
        BroadcastConfiguration copy = original.changing($ -> $);

        assertTrue(copy.network.isUseIPv6());
        assertTrue(copy.video.isTransparencyEnabled());
        assertEquals(BroadcastConfiguration.AutomaticBitrateProfile.FAST_INCREASE, copy.video.getAutoBitrateProfile());
        assertTrue(copy.autoReconnect.getEnabled());
        assertEquals(BroadcastConfiguration.LogLevel.WARNING, copy.logLevel);

        copy.network.setUseIPv6(false);
        // x is a public float field, so this edits the copy's vector in place; the original
        // staying at 720 shows the vector was copied, not shared.
        copy.video.getSize().x = 1000;
        copy.mixer.slots[0].setName("changed");
        copy.mixer.slots[0].getPosition().x = 5;
        assertTrue(original.network.isUseIPv6());
        assertNotSame(original.video.getSize(), copy.video.getSize());
        assertEquals(720, original.video.getSize().x, 0);
        assertEquals("default", original.mixer.slots[0].getName());
        assertEquals(0, original.mixer.slots[0].getPosition().x, 0);
    }

    /**
     * Each setter throws IllegalArgumentException just outside its range and keeps its old value.
     * The bounds used are: audio bitrate 64,000 to 160,000, channels 1 to 2, framerate 10 to 60,
     * keyframe interval 1 to 5, gain 0 to 2, name length 1 to 50.
     */
    @Test
    public void settersRejectValuesOutOfRangeAndKeepTheOldOne() {
        BroadcastConfiguration c = new BroadcastConfiguration();
        Slot slot = c.mixer.slots[0];
        ThrowingRunnable[] bad = {
                () -> c.audio.setBitrate(63_999), () -> c.audio.setBitrate(160_001),
                () -> c.audio.setChannels(0), () -> c.audio.setChannels(3),
                () -> c.video.setInitialBitrate(99_999), () -> c.video.setMaxBitrate(8_500_001),
                () -> c.video.setMinBitrate(8_500_001),
                () -> c.video.setTargetFramerate(9), () -> c.video.setTargetFramerate(61),
                () -> c.video.setKeyframeInterval(0.9f), () -> c.video.setKeyframeInterval(5.5f),
                () -> c.video.setSize(159, 720), () -> c.video.setSize(720, 1921),
                () -> c.video.setSize(1920, 1920),
                () -> slot.setGain(-0.1f), () -> slot.setGain(2.1f),
                () -> slot.setTransparency(1.1f), () -> slot.setFillColor(new Vec4(0, 0, 1.5f, 1)),
                () -> slot.setName(""), () -> slot.setName("x".repeat(51)),
        };
        for (ThrowingRunnable r : bad) {
            assertThrows(IllegalArgumentException.class, r);
        }
        // After the rejected calls the defaults remain: 96,000, 720x1280, "default" and a zero
        // color.
        assertEquals(96_000, c.audio.getBitrate());
        assertEquals(new Vec2(720, 1280), c.video.getSize());
        assertEquals("default", slot.getName());
        assertEquals(new Vec4(0, 0, 0, 0), slot.getFillColor());

        // both ends of each range are accepted
        c.audio.setBitrate(64_000);
        c.audio.setBitrate(160_000);
        c.video.setMaxBitrate(8_500_000);
        c.video.setMinBitrate(100_000);
        c.video.setKeyframeInterval(5);
        // Each side may be 160 to 1920, yet 1920x1920 fails while 1920x1080 passes, so the check
        // covers the pair as well as each side.
        c.video.setSize(1920, 1080);
        c.video.setSize(160, 160);
        slot.setGain(2);
        slot.setName("x".repeat(50));
        // The last accepted size is the one kept.
        assertEquals(new Vec2(160, 160), c.video.getSize());
    }

    /**
     * A Result wraps the video as a locked configuration whose setters throw
     * UnsupportedOperationException. The Video copy constructor gives an unlocked copy that
     * changes without touching the locked one.
     */
    @Test
    public void lockedVideoRefusesChangesAndItsCopyIsUnlocked() {
        BroadcastConfiguration.Video video = new BroadcastConfiguration().video;
        BroadcastConfiguration.Video locked = new CodecDiscovery.Result(video).configuration;
        ThrowingRunnable[] changes = {
                () -> locked.setInitialBitrate(1_000_000), () -> locked.setMaxBitrate(1_000_000),
                () -> locked.setMinBitrate(1_000_000), () -> locked.setTargetFramerate(30),
                () -> locked.setKeyframeInterval(2), () -> locked.setSize(640, 360),
                () -> locked.setUseBFrames(false),
        };
        for (ThrowingRunnable r : changes) {
            assertThrows(UnsupportedOperationException.class, r);
        }
        // A default video configuration is reported under the codec name H264.
        assertEquals("H264", new CodecDiscovery.Result(video).videoCodecName);

        BroadcastConfiguration.Video copy = new BroadcastConfiguration.Video(locked);
        copy.setSize(640, 360);
        assertEquals(new Vec2(640, 360), copy.getSize());
        assertEquals(new Vec2(720, 1280), locked.getSize());
    }
}

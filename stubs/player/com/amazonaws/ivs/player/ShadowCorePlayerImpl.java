/*
 * Stand-in for the player's native core ("playercore"), an engine that is not rebuilt: see the
 * class comment below.
 */
package com.amazonaws.ivs.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the player's native core (the "playercore" library, an engine that is not here):
 * a Robolectric shadow of CorePlayerImpl's native methods. It reads the HLS media playlist at the
 * loaded file: or http: URI and reports from it: READY and the duration (the sum of the segments,
 * -1 for a live playlist, which has no end tag) on load, an error for media it cannot read,
 * PLAYING with a position that advances with the clock and the rate, IDLE on pause, seek
 * completion at the position clamped to the media, and ENDED at the end. Nothing is decoded or
 * rendered. It keeps the configuration and the load's session config it was handed.
 */
@Implements(value = CorePlayerImpl.class, isInAndroidSdk = false)
public class ShadowCorePlayerImpl {
    private static final AtomicLong handles = new AtomicLong();

    @RealObject
    private CorePlayerImpl player;

    private final Handler clock = new Handler(Looper.getMainLooper());
    private final Runnable end = this::end;
    String configuration;
    String sessionConfig;
    private boolean loaded;
    private long duration = -1;
    private long position;
    private long playingSince = -1;
    private float rate = 1;

    @Implementation
    protected long init(String configuration) {
        this.configuration = configuration;
        return handles.incrementAndGet();
    }

    @Implementation
    protected void load(long handle, String uri, String mediaType, String sessionConfig) {
        this.sessionConfig = sessionConfig;
        clock.removeCallbacks(end);
        playingSince = -1;
        position = 0;
        loaded = false;
        try (InputStream in = new URL(uri).openStream()) {
            String playlist = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!playlist.startsWith("#EXTM3U") || !playlist.contains("#EXTINF:")) {
                throw new IOException("Not an HLS media playlist: " + uri);
            }
            double seconds = 0;
            for (String line : playlist.split("\\R")) {
                if (line.startsWith("#EXTINF:")) {
                    seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
                }
            }
            duration = playlist.contains("#EXT-X-ENDLIST") ? Math.round(seconds * 1000) : -1;
            loaded = true;
            player.handleDurationChange(duration);
            player.handleStateChange(Player.State.READY.ordinal());
        } catch (IOException | RuntimeException e) {
            player.handleError(ErrorType.ERROR.ordinal(), -1, uri, e.toString());
        }
    }

    @Implementation
    protected void play(long handle) {
        if (loaded && playingSince < 0) {
            playingSince = SystemClock.uptimeMillis();
            player.handleStateChange(Player.State.PLAYING.ordinal());
            scheduleEnd();
        }
    }

    @Implementation
    protected void pause(long handle) {
        if (playingSince >= 0) {
            position = getPosition(handle);
            playingSince = -1;
            clock.removeCallbacks(end);
            player.handleStateChange(Player.State.IDLE.ordinal());
        }
    }

    @Implementation
    protected void seekTo(long handle, long to) {
        if (loaded) {
            position = Math.max(0, duration < 0 ? to : Math.min(to, duration));
            restartClock();
            player.handleSeekCompleted(position);
        }
    }

    @Implementation
    protected void setPlaybackRate(long handle, float rate) {
        position = getPosition(handle);
        this.rate = rate;
        restartClock();
    }

    @Implementation
    protected long getPosition(long handle) {
        if (playingSince < 0) {
            return position;
        }
        long now = position + (long) ((SystemClock.uptimeMillis() - playingSince) * rate);
        return duration < 0 ? now : Math.min(now, duration);
    }

    @Implementation
    protected void release(long handle) {
        clock.removeCallbacks(end);
        loaded = false;
    }

    private void restartClock() {
        if (playingSince >= 0) {
            playingSince = SystemClock.uptimeMillis();
            scheduleEnd();
        }
    }

    private void scheduleEnd() {
        clock.removeCallbacks(end);
        if (duration >= 0) {
            clock.postDelayed(end, (long) ((duration - position) / rate));
        }
    }

    private void end() {
        position = duration;
        playingSince = -1;
        player.handleStateChange(Player.State.ENDED.ordinal());
    }
}

package com.amazonaws.ivs.player;

import android.net.Uri;
import android.os.Handler;

import java.nio.ByteBuffer;

/**
 * Responsible for detecting and forwarding the correct state transitions in the state tracker.
 */
class EventDetector extends Player.Listener implements PlayerInternal.PlaybackListener {
    /**
     * Both player listener interfaces feed this single tracker, so every transition comes through
     * one place.
     */
    private final PlayerStateTracker tracker;

    EventDetector(Handler handler) {
        this.tracker = new PlayerStateTracker(handler);
    }

    @Override
    public void onStateChanged(Player.State state) {
        // ENDED is reported as IDLE, the same as an idle player. Any other state advances nothing.
        switch (state) {
            case BUFFERING:
                tracker.advance(PlayerStateTracker.Event.BUFFERING);
                break;
            case PLAYING:
                tracker.advance(PlayerStateTracker.Event.PLAYING);
                break;
            case IDLE:
                tracker.advance(PlayerStateTracker.Event.IDLE);
                break;
            case ENDED:
                tracker.advance(PlayerStateTracker.Event.IDLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCue(Cue cue) {
        // No analytics event here
    }

    @Override
    public void onDurationChanged(long duration) {
        // No analytics event here
    }

    @Override
    public void onError(PlayerException exception) {
        // Every player error advances the tracker, whatever the exception.
        tracker.advance(PlayerStateTracker.Event.ERROR);
    }

    @Override
    public void onRebuffering() {
        // No analytics event here
    }

    @Override
    public void onSeekCompleted(long position) {
        // No analytics event here
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        // No analytics event here
    }

    @Override
    public void onQualityChanged(Quality quality) {
        // No analytics event here
    }

    @Override
    public void onMetadata(String type, ByteBuffer data) {
        // No analytics event here
    }

    @Override
    public void onNetworkUnavailable() {
        // No analytics event here
    }

    @Override
    public void onLoad(Uri uri) {
        // All the events triggered directly by controller operations
        tracker.advance(PlayerStateTracker.Event.LOAD);
    }

    @Override
    public void onSeek() {
        // All the events triggered directly by controller operations
        tracker.advance(PlayerStateTracker.Event.CONTROL);
    }

    @Override
    public void onPlay() {
        // No analytics event here
    }

    @Override
    public void onPause() {
        // No analytics event here
    }

    @Override
    public void onRelease() {
        // All the events triggered directly by controller operations
        tracker.advance(PlayerStateTracker.Event.IDLE);
    }

    @Override
    public void onSetQuality(Quality oldQuality, Quality quality, boolean auto) {
        // All the events triggered directly by controller operations
        if (!auto) {
            tracker.advance(PlayerStateTracker.Event.CONTROL);
        }
    }

    @Override
    public void onSetAutoQualityMode(boolean enabled, boolean auto) {
        // All the events triggered directly by controller operations
        if (!auto) {
            tracker.advance(PlayerStateTracker.Event.CONTROL);
        }
    }
}

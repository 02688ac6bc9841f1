package com.amazonaws.ivs.player;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

/**
 * A media player: loads the media at a Uri, plays, pauses and seeks it, and reports what happens
 * to its listeners on the main thread. Positions and durations are in milliseconds.
 */
public interface Player extends Releasable {

    enum State {
        IDLE,
        READY,
        BUFFERING,
        PLAYING,
        ENDED
    }

    /**
     * Receives the player's reports.
     */
    abstract class Listener {
        public abstract void onStateChanged(@NonNull State state);

        public abstract void onCue(@NonNull Cue cue);

        /**
         * -1 for live media, which has no end.
         */
        public abstract void onDurationChanged(long duration);

        public abstract void onError(@NonNull PlayerException exception);

        public abstract void onRebuffering();

        public abstract void onSeekCompleted(long position);

        public abstract void onVideoSizeChanged(int width, int height);

        public abstract void onQualityChanged(@NonNull Quality quality);

        public abstract void onMetadata(@NonNull String type, @NonNull ByteBuffer data);

        public abstract void onNetworkUnavailable();
    }

    void addListener(@NonNull Listener listener);

    void load(@NonNull Uri uri);

    /**
     * Loads with the options' media type, and with their session config in place of the player's
     * for this load.
     */
    void load(@NonNull MediaPlayer.LoadOptions options);

    void play();

    void pause();

    void seekTo(long position);

    void setPlaybackRate(float rate);

    long getPosition();
}

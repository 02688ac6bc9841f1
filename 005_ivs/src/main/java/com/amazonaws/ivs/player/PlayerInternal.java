package com.amazonaws.ivs.player;

import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * The player's internal interface: hears the calls made on the player, as its analytics do.
 */
public interface PlayerInternal {

    interface PlaybackListener {
        void onLoad(Uri uri);

        void onSeek();

        void onPlay();

        void onPause();

        void onRelease();

        void onSetQuality(Quality oldQuality, Quality quality, boolean auto);

        void onSetAutoQualityMode(boolean enabled, boolean auto);
    }

    void addPlaybackListener(@NonNull PlaybackListener listener);
}

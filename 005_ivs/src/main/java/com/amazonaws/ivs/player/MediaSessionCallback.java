/*
 * Translates media session transport requests into calls on one Player, so external controls drive
 * playback; each callback forwards to one player method, except play-from-Uri, which loads and
 * then plays.
 */
package com.amazonaws.ivs.player;

import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;

public class MediaSessionCallback
        extends MediaSession.Callback
{
    private final Player player;

    public MediaSessionCallback(Player player)
    {
        this.player = player;
    }

    @Override
    public void onPlay()
    {
        player.play();
    }

    @Override
    public void onPlayFromUri(Uri uri, Bundle extras)
    {
        // The Uri is loaded before play is called so playback targets the new media; the extras
        // bundle is not used.
        player.load(uri);
        player.play();
    }

    @Override
    public void onPrepareFromUri(Uri uri, Bundle extras)
    {
        player.load(uri);
    }

    @Override
    public void onPause()
    {
        player.pause();
    }

    @Override
    public void onStop()
    {
        // Stop is handled as a pause; nothing here releases the player.
        player.pause();
    }

    @Override
    public void onSeekTo(long pos)
    {
        player.seekTo(pos);
    }

    @Override
    public void onSetPlaybackSpeed(float speed)
    {
        player.setPlaybackRate(speed);
    }
}

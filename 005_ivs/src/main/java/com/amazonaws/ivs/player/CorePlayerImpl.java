/*
 * Forwards each MediaPlayer call to a native player instance that a long handle identifies. It
 * first queues a matching PlaybackListener report, then makes the native call. The core's
 * callbacks become Player.Listener reports. Every report goes through post, which queues it on the
 * main looper, so listeners hear reports in the order they were posted and only after the current
 * main-thread task ends. The handle comes from init in the constructor and is set to 0 by release.
 */
package com.amazonaws.ivs.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/**
 * The player. It hands its configuration and each call to the player core through its native
 * methods; the core reports back through the handle* methods, from any thread, and the reports
 * reach the listeners on the main thread.
 */
class CorePlayerImpl implements MediaPlayer {
    static {
        // Runs when the class loads, before any of its native methods can be called.
        System.loadLibrary(BuildConfig.PLAYERCORE_LIB);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A listener added twice is held once. Adding one while a posted report is iterating does not
     * disturb that iteration.
     */
    private final Set<Player.Listener> listeners = new CopyOnWriteArraySet<>();
    private final Set<PlaybackListener> playbackListeners = new CopyOnWriteArraySet<>();
    private final Analytics analytics;
    /**
     * 0 once released. release checks for it.
     */
    private long handle;

    CorePlayerImpl(Context context, Configuration configuration) {
        // The configuration reaches the core as its string form.
        handle = init(configuration.toString());
        analytics = new Analytics(context, this);
    }

    @Override
    public void addListener(@NonNull Player.Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void addPlaybackListener(@NonNull PlaybackListener listener) {
        playbackListeners.add(listener);
    }

    @Override
    public void load(@NonNull Uri uri) {
        // No session config of its own: the core keeps the player's.
        load(uri, "", null);
    }

    @Override
    public void load(@NonNull LoadOptions options) {
        load(options.getUri(), options.getMediaType(), options.getSessionConfig().get().toString());
    }

    private void load(Uri uri, String mediaType, String sessionConfig) {
        // onLoad is queued before the core starts loading, so any report the core posts for this
        // load lands behind it.
        post(playbackListeners, l -> l.onLoad(uri));
        load(handle, uri.toString(), mediaType, sessionConfig);
    }

    @Override
    public void play() {
        post(playbackListeners, PlaybackListener::onPlay);
        play(handle);
    }

    @Override
    public void pause() {
        post(playbackListeners, PlaybackListener::onPause);
        pause(handle);
    }

    @Override
    public void seekTo(long position) {
        post(playbackListeners, PlaybackListener::onSeek);
        seekTo(handle, position);
    }

    @Override
    public void setPlaybackRate(float rate) {
        setPlaybackRate(handle, rate);
    }

    @Override
    public long getPosition() {
        // Read synchronously from the core on the calling thread, not through the main looper.
        return getPosition(handle);
    }

    @Override
    public void release() {
        // A second release finds handle 0 and does nothing.
        if (handle != 0) {
            post(playbackListeners, PlaybackListener::onRelease);
            release(handle);
            handle = 0;
        }
    }

    void handleStateChange(int state) {
        // The core's int is the State ordinal: 0 gives IDLE, 3 gives PLAYING.
        Player.State playerState = Player.State.values()[state];
        post(listeners, l -> l.onStateChanged(playerState));
    }

    void handleDurationChange(long duration) {
        post(listeners, l -> l.onDurationChanged(duration));
    }

    void handleSeekCompleted(long position) {
        post(listeners, l -> l.onSeekCompleted(position));
    }

    void handleError(int type, int code, String source, String message) {
        // A type number the enum does not know maps to ERROR through fromInt.
        PlayerException exception = new PlayerException(source, ErrorType.fromInt(type), code, message);
        post(listeners, l -> l.onError(exception));
    }

    private <L> void post(Set<L> targets, Consumer<L> call) {
        // The set is read when the task runs, not when it is posted. A listener added in between
        // also hears the report.
        handler.post(() -> {
            for (L target : targets) {
                call.accept(target);
            }
        });
    }

    private native long init(String configuration);

    private native void load(long handle, String uri, String mediaType, String sessionConfig);

    private native void play(long handle);

    private native void pause(long handle);

    private native void seekTo(long handle, long position);

    private native void setPlaybackRate(long handle, float rate);

    private native long getPosition(long handle);

    private native void release(long handle);
}

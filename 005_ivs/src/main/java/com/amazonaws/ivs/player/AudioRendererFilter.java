package com.amazonaws.ivs.player;

import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The AudioRendererFilter is responsible for playing DecodedAudioBuffers and providing timing
 * information via FrameInfo frames
 *
 * It wraps the AudioTrack renderer and uses marker and periodic notifications to notify of
 * position updates
 *
 * The receive() method renders the audio while running and, at the end of the stream, sets the
 * position marker so that the EOS position can be communicated to the sync system
 *
 * The onMarkerReached/onPeriodicNotifications are then used to drive updates to the sync system
 * as well as event notifications for the end of stream
 */
class AudioRendererFilter extends SyncSource
        implements AudioFilter<DecodedAudioBuffer, FrameInfo>, AudioTrack.OnPlaybackPositionUpdateListener {
    final String TAG = "AudioRenderFilter";
    /**
     * At a 48 kHz sample rate, 960 frames is 20 ms between periodic position callbacks.
     */
    final int MIN_AUDIO_FRAMES_UPDATE_DURATION = 960; // period of position notifications, in frames

    /**
     * State changes happen only inside posted handler work, one at a time; a refused transition is
     * logged and the action is skipped.
     */
    private final Fsm<InternalState> state = new Fsm<>(InternalState.transitions(), InternalState.STOPPED);

    AudioTrackRenderer renderer;
    SyncSource syncSource = null;
    boolean ended = false;
    Handler handler;
    private Filter<FrameInfo, ?> output = null;
    private FrameInfo eosInfo = null;
    private MediaFormat format = null;

    AudioRendererFilter() {
        HandlerThread handlerThread = new HandlerThread("MediaSink.audio", Process.THREAD_PRIORITY_URGENT_AUDIO);
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        // The renderer is built on the audio thread, so it stays null until this runs; work posted
        // later runs after it, in order.
        handler.post(() -> renderer = new AudioTrackRenderer());
    }

    public void configure(MediaFormat format) {
        this.format = format;

        handler.post(() -> {
            Log.d(TAG, "configure()");
            renderer.configure(format);
        });
    }

    @Override
    public void setVolume(float volume) {
        renderer.setVolume(volume);
    }

    @Override
    public void setPlaybackRate(float rate) {
        renderer.setPlaybackRate(rate);
    }

    @Override
    public void play() {
        handler.post(() -> {
            if (!state.changeState(InternalState.RUNNING)) {
                Log.w(TAG, "Failed to transition to RUNNING state from " + state.getCurrentState());
                return;
            }
            Log.d(TAG, "play()");
            // Drops any EOS left from an earlier stream so a late marker cannot publish a stale
            // end of stream.
            eosInfo = null;
            // Reapplies the last format given to configure() every time playback starts.
            renderer.configure(format);
            renderer.start();
            renderer.setPlaybackPositionUpdateListener(this, MIN_AUDIO_FRAMES_UPDATE_DURATION);
        });
    }

    @Override
    public void pause() {
        handler.post(() -> {
            if (!state.changeState(InternalState.PAUSED)) {
                Log.w(TAG, "Failed to transition to PAUSED state from " + state.getCurrentState());
                return;
            }
            Log.d(TAG, "pause()");
            renderer.stop();
        });
    }

    @Override
    public void stop() {
        handler.post(() -> {
            if (!state.changeState(InternalState.STOPPED)) {
                Log.w(TAG, "Failed to transition to STOPPED state from " + state.getCurrentState());
            } else {
                Log.d(TAG, "stop()");
                renderer.stop();
                renderer.flush();
            }
            // Cleared even when the transition is refused, so receive() resumes moving the target
            // time.
            ended = false;
        });
    }

    @Override
    public void flush() {
        // Only pauses the track; nothing is flushed from the renderer here.
        pause();
    }

    @Override
    public void seekTo(long target) {
        // Pause and play are queued on the handler, while the sync target moves at once on the
        // caller thread. From STOPPED the pause is refused and play goes straight to RUNNING.
        Log.d(TAG, "seekTo " + target);
        flush();
        syncSource.notifyTargetTimeChanged(target);
        ended = false;
        play();
    }

    @Override
    public void setOutput(Filter<FrameInfo, ?> publisher) {
        output = publisher;
    }

    // returns -1 if the renderer doesn't answer within a second
    public int getAudioSessionId() {
        // The lookup runs on the handler thread. Called from that thread, it cannot run until this
        // method returns, so the wait times out and -1 comes back.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicInteger result = new AtomicInteger(-1);
        Log.d(TAG, "getAudioSessionId, renderer=" + renderer);

        handler.post(() -> {
            if (renderer != null) {
                result.set(renderer.getAudioSessionId());
                Log.d(TAG, "getAudioSessionId=" + renderer.getAudioSessionId());
            }
            latch.countDown();
        });

        try {
            // An interrupt or a timeout leaves the default -1; a null renderer does too.
            latch.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) { }
        return result.get();
    }

    public void setSyncSource(SyncSource sink) {
        // Passing the current sink again changes nothing, so its connected flag is not toggled.
        if (syncSource == sink) return;
        if (syncSource != null) {
            syncSource.setConnected(false);
        }
        if (sink != null) {
            sink.setConnected(true);
        }
        syncSource = sink;
    }

    @Override
    public void receive(DecodedAudioBuffer sample) {
        // The marker is placed only when a sync source is attached, whatever the playback state.
        // It sits at the end of the last sample, e.g. pts 1,000,000 us plus 21,333 us gives
        // 1,021,333.
        if (sample.info.isEndOfStream && syncSource != null) {
            //set the marker for the last frame in the stream
            //this will force a callback and notification of last time in the stream
            long markerTs = sample.info.presentationTimeUs + sample.info.durationUs;
            Log.d(TAG, "EOS. Setting marker for "+markerTs+" pts="+sample.info.presentationTimeUs + " dur="+sample.info.durationUs);
            renderer.setMarkerPosition(markerTs);
            eosInfo = sample.info;
        }

        // Samples that arrive while not RUNNING are dropped, not queued.
        if (state.getCurrentState() != InternalState.RUNNING) {
            // Do nothing
        } else if (sample.bytesSize > 0) {
            renderer.render(sample.buffer, sample.bytesSize, sample.info.presentationTimeUs);
        } else { // render silence for empty buffers
            int bytesSize = 1024;
            ByteBuffer buffer = ByteBuffer.allocate(bytesSize);
            for (int i = 0; i < bytesSize; i++) {
                buffer.put((byte) 0);
            }
            // The puts moved the position to the end; without rewind no bytes would remain to
            // render.
            buffer.rewind();
            renderer.render(buffer, bytesSize, sample.info.presentationTimeUs);
        }

        //the target time is notified whatever the playback state
        if (syncSource != null && !ended) {
            syncSource.notifyTargetTimeChanged(sample.info.presentationTimeUs);
        }

        // The sample is released here and must not be used after receive() returns.
        sample.release();
    }

    @Override
    public void release(Handler handler) {
        if (handler != null) {
            handler.post(() -> {
                // This teardown runs on the given handler, not on the audio thread.
                renderer.release();
                this.handler.getLooper().quitSafely();
                Log.d(TAG, "Releasing track");
            });
        } else {
            renderer.release();
            this.handler.getLooper().quitSafely();
        }
    }

    //called at the end of the stream
    public void onMarkerReached(AudioTrack track) {
        if (output != null && eosInfo != null) {
            Log.d(TAG, "Marker reached, setting EOS ts="+renderer.getRenderedPresentationTime());
            // Stops receive() and periodic updates from moving the target time after EOS.
            ended = true;
            //publish EOS event
            output.receive(eosInfo);
        }
        if (syncSource != null && eosInfo != null) {
            //move the target time to the end so synced sources don't wait on this one
            syncSource.notifyTargetTimeChanged(Long.MAX_VALUE);
        }
        // Cleared so each EOS is published at most once.
        eosInfo = null;
    }

    public void onPeriodicNotification(AudioTrack track) {
        long now = renderer.getRenderedPresentationTime();
        // While an EOS is pending and its sample starts at or after the rendered time, no periodic
        // frame is published.
        final boolean isEOS = eosInfo != null && eosInfo.presentationTimeUs >= now;
        //notify the current rendered timestamp
        if (syncSource != null && !ended) {
            syncSource.notifyTargetTimeChanged(now);
        }
        if (output != null && !isEOS) {
            FrameInfo periodic = new FrameInfo(now, MIN_AUDIO_FRAMES_UPDATE_DURATION, false);
            output.receive(periodic);
        }
    }

    protected enum InternalState {
        STOPPED, //Initial state or stop was called
        RUNNING, //Playback is running
        PAUSED, //Playback is paused
        RELEASED; //Renderer is released

        static Map<InternalState, List<InternalState>> transitions() {
            Map<InternalState, List<InternalState>> res = new HashMap<>();
            // STOPPED can go only to RUNNING, so pause() from STOPPED is refused; RELEASED allows
            // no transition.
            res.put(STOPPED, List.of(RUNNING));
            res.put(RUNNING, List.of(PAUSED, STOPPED, RELEASED));
            res.put(PAUSED, List.of(RUNNING, STOPPED, RELEASED));
            res.put(RELEASED, List.of());
            return res;
        }
    }
}

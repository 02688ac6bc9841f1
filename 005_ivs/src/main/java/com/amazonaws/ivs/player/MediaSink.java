/*
 * Builds and drives one filter chain per media track (buffer, decoder, renderer or frame
 * transformer, then a time sink) and reports state, playhead time, video size, statistics and
 * errors to the native side through the JNI callbacks keyed by handle. Samples enter through
 * enqueueBuffer, are stamped with the track format and pushed into the track's first filter. A
 * state machine (IDLE, BUFFERING, PLAYING, PAUSING, PAUSED, ENDED) is moved by
 * checkPlaybackReadyState, which weighs buffered duration and end-of-stream against wantsToPlay.
 * Only changes to the coarser PlayerState are signalled. All tracks share one SyncSource, and when
 * there is no audio track a WallTimeSource drives that clock instead.
 */
package com.amazonaws.ivs.player;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/*
 * The MediaSink holds a chain of filters for each media track in the content.
 * For instance, the video chain is <BufferFilter>-><VideoDecoder>-><VideoFrameTransformerFilter>
 */
@RequiresApi(api = Build.VERSION_CODES.M)
class MediaSink implements Decoder.Listener, Consumer {
    static String TAG = "MediaSink";
    private static final String FORMAT_KEY_CROP_LEFT = "crop-left";
    private static final String FORMAT_KEY_CROP_RIGHT = "crop-right";
    private static final String FORMAT_KEY_CROP_BOTTOM = "crop-bottom";
    private static final String FORMAT_KEY_CROP_TOP = "crop-top";

    /**
     * The state machine starts in IDLE; playhead, volume and rate keep their field defaults (0,
     * 1.0, 1.0) until the matching setters run.
     */
    private MediaSink(long handle, Context context, Platform platform) {
        this.handle = handle;
        this.context = context.getApplicationContext();
        this.internalState = new Fsm<>(InternalState.transitions(), InternalState.IDLE);
        this.hasFirstVideoFrame = false;
        this.tracks = new HashMap<>();
        this.syncSource = new SyncSource();
        this.platform = platform;
    }

    /**
     * reset pauses and releases every track before the move to ENDED, so nothing is still playing
     * when the final state is reported.
     */
    private void release() {
        reset();
        changeState(InternalState.ENDED);
        Log.d(TAG, "MediaSink Released");
    }

    /**
     * An existing track is reconfigured in place; a new one is created only for the audio or video
     * id, and any other id is ignored but still triggers the readiness check. On failure the error
     * goes to the native side and the method returns early, so a failed new track is never added
     * and readiness is not rechecked.
     */
    private void configure(int trackID, MediaFormat format) {
        lastStatsTime = System.currentTimeMillis();
        if (tracks.containsKey(trackID)) {
            Track t = tracks.get(trackID);
            if (t != null) {
                try {
                    t.configure(format, platform, syncSource, outputSurface, context, this);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to configure track " + trackID + ": " + e.getMessage(), e);
                    PlayerException ex = new PlayerException("Track.configure", ErrorType.ERROR,
                            -1, "Track configuration failed: " + e.getMessage());
                    onSinkError(handle, ex);
                    return;
                }
            }
        } else if (trackID == MediaSample.TrackID.AUDIO.value || trackID == MediaSample.TrackID.VIDEO.value) {
            Track t = new Track(trackID, this::onFrameReceived);
            try {
                t.configure(format, platform, syncSource, outputSurface, context, this);
            } catch (Exception e) {
                Log.e(TAG, "Failed to configure new track " + trackID + ": " + e.getMessage(), e);
                PlayerException ex = new PlayerException("Track.configure", ErrorType.ERROR,
                        -1, "Track configuration failed: " + e.getMessage());
                onSinkError(handle, ex);
                return;
            }
            // A track created mid-stream is aligned with the sink's current playhead and volume so
            // it starts in step with the existing tracks.
            t.seekTo(currentPlayheadUs);
            t.setVolume(volume);
            tracks.put(trackID, t);
        }
        checkPlaybackReadyState();
    }

    private void endOfStream() {
        Log.d(TAG, "endOfStream");
        for (Map.Entry<Integer, Track> entry : tracks.entrySet()) {
            entry.getValue().endOfStream();
        }
    }

    /**
     * The first sample after IDLE moves the sink to BUFFERING, because IDLE only allows BUFFERING
     * as its next state.
     */
    private void enqueueBuffer(int trackId, MediaSample sample, long sampleId) {
        if (!tracks.containsKey(trackId) || tracks.get(trackId) == null) {
            Log.e(TAG, "Attempted to enqueue buffer for unknown track " + trackId + ". This is likely a MediaPlayer bug.");
            assert false : "Enqueuing buffer for unknown track " + trackId;
            return;
        }

        if (internalState.getCurrentState() == InternalState.IDLE) {
            setBuffering();
        }

        // The callback ties the sample to its native id, so the native side is told through
        // releaseSample when the sample is released.
        sample.setReleaseCallback(() -> releaseSample(handle, sampleId));
        Track track = tracks.get(trackId);
        if (track != null) {
            track.enqueue(sample);
        } else {
            Log.w(TAG, "track " + trackId + " is null!");
        }
        // The readiness check runs only while buffering; in PLAYING or PAUSED a new sample does
        // not change state here.
        if (internalState.getCurrentState() == InternalState.BUFFERING) {
            checkPlaybackReadyState();
        }
    }

    private void flush() {
        for (Map.Entry<Integer, Track> entry : tracks.entrySet()) {
            entry.getValue().flush();
        }
    }

    /**
     * Only records the intent; playback starts when checkPlaybackReadyState finds enough buffered
     * media and the state machine allows PLAYING.
     */
    private void play() {
        Log.d(TAG, "Play");
        wantsToPlay = true;
        checkPlaybackReadyState();
    }

    /**
     * wantsToPlay is cleared in every state, but tracks are paused only from BUFFERING or PLAYING,
     * the only states that allow PAUSING. The wall clock is dropped so that a later play creates a
     * new one at the current playhead.
     */
    private void pause() {
        Log.d(TAG, "Pause");
        wantsToPlay = false;
        if (internalState.isValidNextState(InternalState.PAUSING)) {
            changeState(InternalState.PAUSING);
            for (Map.Entry<Integer, Track> entry : tracks.entrySet()) {
                entry.getValue().pause();
            }
            if (wallTimeSource != null) {
                wallTimeSource.release();
                wallTimeSource = null;
            }
            changeState(InternalState.PAUSED);
        }
    }

    /**
     * Filters release onto a temporary thread. The latch task is posted after the per-track
     * release calls, so once it runs, any work those filters posted to releaseHandler earlier has
     * run too. quitSafely then lets the thread end. If the wait is interrupted, tracks are cleared
     * anyway.
     */
    private void reset() {
        Log.d(TAG, "reset()");
        HandlerThread releaseHandlerThread = new HandlerThread("MediaSink.release");
        releaseHandlerThread.start();
        Handler releaseHandler = new Handler(releaseHandlerThread.getLooper());
        pause();
        for (Map.Entry<Integer, Track> entry : tracks.entrySet()) {
            entry.getValue().release(releaseHandler);
        }
        CountDownLatch latch = new CountDownLatch(1);
        releaseHandler.post(() -> {
            latch.countDown();
            releaseHandler.getLooper().quitSafely();
        });
        try {
            latch.await();
        } catch (InterruptedException ignored) {

        }
        tracks.clear();
        Log.d(TAG, "reset() tracks cleared");
        // The playhead, the one-shot size and first-frame flags, the play intent and the clock
        // observers all go back to their initial values, so the next configure starts a fresh
        // session.
        currentPlayheadUs = 0;
        hasUpdatedSize = false;
        hasFirstVideoFrame = false;
        wantsToPlay = false;
        syncSource.clearObservers();
    }

    private void remove(long rangeStartUs, long rangeEndUs) {
        for (Map.Entry<Integer, Track> entry : tracks.entrySet()) {
            entry.getValue().remove(rangeStartUs, rangeEndUs);
        }
        // After the end of stream the playhead restarts at 0 once media is removed.
        if (internalState.getCurrentState() == InternalState.ENDED) {
            currentPlayheadUs = 0L;
        }
    }

    /**
     * Tracks are paused and the wall clock is released, but wantsToPlay is left alone, so playback
     * resumes by itself once checkPlaybackReadyState finds enough media again.
     */
    private void setBuffering() {
        if (internalState.isValidNextState(InternalState.BUFFERING)) {
            changeState(InternalState.BUFFERING);
            for (Map.Entry<Integer, Track> entry : tracks.entrySet()) {
                entry.getValue().pause(); // pause it for now.
            }
            if (wallTimeSource != null) {
                wallTimeSource.release();
                wallTimeSource = null;
            }
        }
    }

    /**
     * The rate is stored so that checkPlaybackReadyState can reapply it after play and to a newly
     * created wall clock.
     */
    private void setPlaybackRate(float rate) {
        playbackRate = rate;
        for (Map.Entry<Integer, Track> entry : tracks.entrySet()) {
            entry.getValue().setPlaybackRate(rate);
        }
        if (wallTimeSource != null) {
            wallTimeSource.setPlaybackRate(rate);
        }
    }

    /**
     * Negative times are clamped to 0. Filters are flushed before the playhead moves, so no old
     * sample is output after the new position is set. The new time is reported at once. An ENDED
     * sink goes back to BUFFERING so playback can restart from the seek point.
     */
    private void seekTo(long seekTimeUs) {
        Log.d(TAG, "seekTo " + seekTimeUs);
        seekTimeUs = Math.max(0, seekTimeUs);
        flush();
        currentPlayheadUs = seekTimeUs;
        for (Map.Entry<Integer, Track> entry : tracks.entrySet()) {
            entry.getValue().seekTo(seekTimeUs);
        }
        onSinkTimeUpdate(handle, seekTimeUs);
        if (internalState.getCurrentState() == InternalState.ENDED) {
            changeState(InternalState.BUFFERING);
        }
    }

    private void setVolume(float volume) {
        this.volume = volume;
        for (Map.Entry<Integer, Track> entry : tracks.entrySet()) {
            entry.getValue().setVolume(volume);
        }
    }

    private void setSourceDuration(long durationUs) {
        // not used
    }

    /**
     * For example, 2,500,000 us / 1250 gives 2000 ms, which is 0.8 of 2500 ms.
     */
    private void setMinBufferDuration(long durationUs) {
        minBufferDurationMs = durationUs / 1250; // 0.8 of the duration in milliseconds
    }

    private void setMaxBufferDuration(long durationUs) {
        // do nothing, not applicable
    }

    ///////////////// INTERNAL METHODS ///////////////////////////
    private void setSurface(Surface surface) {
        // Kept so that video tracks configured later receive the same surface.
        outputSurface = surface;
        for (Map.Entry<Integer, Track> entry : tracks.entrySet()) {
            entry.getValue().setSurface(surface);
        }
    }

    /**
     * End-of-stream with an almost empty buffer (below 1 ms) ends playback by pausing and then
     * moving to ENDED. A short buffer without end-of-stream means buffering. Otherwise, if play
     * was requested, all tracks start together and the stored rate is reapplied.
     */
    private void checkPlaybackReadyState() {
        boolean needsMoreMedia = checkNeedsMoreMedia();
        boolean isEnding = hasEOS();
        if (isEnding && needsMoreMedia) {
            pause();
            changeState(InternalState.ENDED);
        } else if (needsMoreMedia) {
            setBuffering();
        } else if (wantsToPlay && internalState.isValidNextState(InternalState.PLAYING)) {
            // without an audio track, a wall clock drives synchronization.
            if (!tracks.containsKey(MediaSample.TrackID.AUDIO.value) && (wallTimeSource == null)) {
                // Without audio, this clock starts at the current playhead and feeds the shared
                // SyncSource; an existing clock is kept.
                wallTimeSource = new WallTimeSource(syncSource, currentPlayheadUs);
            }
            // start playback of all the tracks.
            for (Map.Entry<Integer, Track> entry : tracks.entrySet()) {
                entry.getValue().play();
            }
            setPlaybackRate(playbackRate);
            changeState(InternalState.PLAYING);
            // Statistics restart on each move to PLAYING, so the frame rate is measured over the
            // current run only.
            resetStats();
        }
    }

    /**
     * The threshold drops to 1 ms once end-of-stream is seen or while playing, so playback drains
     * the buffer before rebuffering. Tracks are compared by their largest buffer: audio at 500 ms
     * and video at 0 ms gives 500. Before setMinBufferDuration runs, the threshold is 0 outside
     * those cases and the check never asks for more.
     */
    private boolean checkNeedsMoreMedia() {
        long bufferDuration = 0L;
        long minBufferDuration = (hasEOS() || (internalState.getCurrentState() == InternalState.PLAYING))?
                1L : minBufferDurationMs;
        for (Track t : tracks.values()) {
            long x = t.bufferDurationMs();
            bufferDuration = Math.max(x, bufferDuration);
        }
        return (bufferDuration < minBufferDuration);
    }

    /**
     * True as soon as any one track reports end-of-stream in its buffer filter.
     */
    private boolean hasEOS() {
        boolean has = false;
        for (Track t : tracks.values()) {
            has |= t.hasEOS();
        }
        return has;
    }

    @Override
    public void accept(Object value) {
    }

    /**
     * The playhead never moves backwards: a frame at 4,000,000 us after 4,100,000 us leaves
     * 4,100,000.
     */
    private void onFrameReceived(int trackId, FrameInfo info) {
        currentPlayheadUs = Math.max(currentPlayheadUs, info.presentationTimeUs);
        // the audio track drives time updates when present.
        if (trackId == MediaSample.TrackID.AUDIO.value || !tracks.containsKey(MediaSample.TrackID.AUDIO.value)) {
            onSinkTimeUpdate(handle, currentPlayheadUs);
        }
    }

    // Chain of filters for a single media track.
    static class Track {
        interface Listener {
            void onFrameReceived(int trackId, FrameInfo info);
        }

        public ArrayList<Filter> components;
        private boolean needsReconfigure = false;
        private MediaFormat format;
        private final int trackId;
        private final Listener listener;

        Track(int trackId, Listener listener) {
            this.trackId = trackId;
            this.components = new ArrayList<>();
            this.listener = listener;
        }

        /**
         * Sums the duration buffered in every filter of the chain; an unconfigured track reports
         * 0.
         */
        long bufferDurationMs() {
            if (components.isEmpty()) {
                return 0;  // meaning, no more data is there
            }
            long bufferDuration = 0L;
            for (Filter<?, ?> filter : components) {
                bufferDuration += filter.bufferDurationMs();
            }
            return bufferDuration;
        }

        boolean hasEOS() {
            if (components.isEmpty()) {
                return false;
            }
            // The cast holds because both configure paths put a BufferFilter first.
            BufferFilter buffer = (BufferFilter) components.get(0);
            return buffer.hasEOS();
        }

        /**
         * Samples are stamped with the current track format; samples for a track with no
         * components are dropped.
         */
        void enqueue(MediaSample sample) {
            if (!components.isEmpty()) {
                sample.format = this.format;
                components.get(0).receive(sample);
            }
        }

        void play() {
            for (Filter filter : components) {
                filter.play();
            }
        }

        void remove(long rangeStartUs, long rangeEndUs) {
            for (Filter filter : components) {
                filter.remove(rangeStartUs, rangeEndUs);
            }
        }

        /**
         * Filters may hand their release work to releaseHandler. The list is emptied, so the next
         * configure builds a new chain.
         */
        void release(Handler releaseHandler) {
            for (Filter filter : components) {
                filter.release(releaseHandler);
            }
            components.clear();
        }

        void pause() {
            for (Filter filter : components) {
                filter.pause();
            }
        }
        void seekTo(long timeUs) {
            for (Filter filter : components) {
                filter.seekTo(timeUs);
            }
        }

        void flush() {
            for (Filter filter : components) {
                filter.flush();
            }
        }

        /**
         * Filters stay in place, but the next configureVideo or configureAudio reinitializes the
         * decoder because needsReconfigure is set.
         */
        void reset() {
            for (Filter filter : components) {
                filter.reset();
            }
            // note: some components might need to be re-configured here.
            needsReconfigure = true;
            format = null;
        }

        void endOfStream() {
            Log.d(TAG, "endOfStream");

            for (Filter filter : components) {
                filter.endOfStream();
            }
        }

        void setPlaybackRate(float rate) {
            for (Filter filter : components) {
                filter.setPlaybackRate(rate);
            }
        }

        /**
         * Only filters whose kind is AUDIO take the volume; other filters are skipped.
         */
        void setVolume(float volume) {
            for (Filter filter : components) {
                if (filter.kind() == Filter.Kind.AUDIO) {
                    ((AudioFilter)filter).setVolume(volume);
                }
            }
        }

        /**
         * The scan stops at the first VideoFilter from the end of the chain. Index 0, the buffer,
         * is never examined.
         */
        void setSurface(Surface surface) {
            // the last video filter in the chain gets the output surface.
            for (int i = components.size() - 1; i > 0; i--) {
                if (VideoFilter.class.isAssignableFrom(components.get(i).getClass())) {
                    ((VideoFilter) components.get(i)).setOutputSurface(surface);
                    break;
                }
            }
        }

        /**
         * Track ids other than audio and video leave the track unconfigured.
         */
        void configure(MediaFormat format, Platform platform, SyncSource sync, Surface outputSurface, Context context, MediaSink sink) {
            if (trackId == MediaSample.TrackID.VIDEO.value) {
                configureVideo(format, sync, outputSurface, context, sink);
            } else if (trackId == MediaSample.TrackID.AUDIO.value) {
                configureAudio(format, platform, sync, sink);
            }
        }

        void configureVideo(MediaFormat format, SyncSource sync, Surface outputSurface, Context context, MediaSink sink) {
            if (trackId != MediaSample.TrackID.VIDEO.value) {
                Log.w(TAG, "Cannot configure a non-video track for video");
                return;
            }

            // The results are discarded. A missing width or height makes getInteger throw here,
            // before this.format or any component changes, and MediaSink.configure reports it as a
            // track configuration failure.
            format.getInteger(MediaFormat.KEY_WIDTH);
            format.getInteger(MediaFormat.KEY_HEIGHT);
            format.getString(MediaFormat.KEY_MIME);

            this.format = format;
            // The decoder is initialized on first build and after Track.reset; a plain repeat
            // configure only swaps the stored format.
            boolean shouldConfigure = components.isEmpty() ||  needsReconfigure;
            needsReconfigure = false;

            // Create the components for the Video Track.
            VideoDecoder decoder;
            if (components.isEmpty()) {
                decoder = new VideoDecoder(sink);
                VideoFrameTransformerFilter transformerFilter = new VideoFrameTransformerFilter(sink, sink, context);
                InlineSink<FrameInfo> timeReceiver = new InlineSink<>((info) -> listener.onFrameReceived(trackId, info));
                BufferFilter buffer = new BufferFilter();

                // Data flows buffer to decoder to transformer to time sink. Both the transformer
                // and the decoder observe the shared SyncSource.
                buffer.setOutput(decoder);
                decoder.setOutput(transformerFilter);
                sync.addObserver(transformerFilter);
                sync.addObserver(decoder);

                transformerFilter.setOutputSurface(outputSurface);
                transformerFilter.setOutput(timeReceiver);

                components.add(buffer);
                components.add(decoder);
                components.add(transformerFilter);
                components.add(timeReceiver);
            } else {
                // Relies on the chain order set above, with the decoder at index 1.
                decoder = (VideoDecoder)components.get(1);
            }
            if (shouldConfigure) {
                decoder.initialize(format);

            }
        }

        void configureAudio(MediaFormat format, Platform platform, SyncSource sync, MediaSink sink) {
            if (trackId != MediaSample.TrackID.AUDIO.value) {
                Log.w(TAG, "Cannot configure a non-audio track for audio");
                return;
            }

            AudioDecoder decoder;
            boolean shouldConfigure = components.isEmpty() || needsReconfigure;
            needsReconfigure = false;
            this.format = format;

            // Create the components for the Audio Track.
            if (components.isEmpty()) {
                decoder = new AudioDecoder(sink);
                AudioRendererFilter renderer = new AudioRendererFilter();
                renderer.setSyncSource(sync);
                // The renderer is configured once with the first format; later reconfigures
                // reinitialize only the decoder.
                renderer.configure(format);

                decoder.setOutput(renderer);
                InlineSink<FrameInfo> timeReceiver = new InlineSink<>((info) -> listener.onFrameReceived(trackId, info));
                BufferFilter buffer = new BufferFilter();

                renderer.setOutput(timeReceiver);
                // The platform gets the renderer's audio session id as soon as the renderer
                // exists.
                platform.setAudioSessionId(renderer.getAudioSessionId());
                buffer.setOutput(decoder);

                components.add(buffer);
                components.add(decoder);
                components.add(renderer);
                components.add(timeReceiver);
            } else {
                decoder = (AudioDecoder)components.get(1);
            }
            // the component might need to be re-configured if the format changes.
            if (shouldConfigure) {
                decoder.initialize(format, false);
                Log.i(TAG, "Track.reconfigure done: audio");
            }
        }
    }

    /**
     * The values are what onSinkStateChanged sends to the native side.
     * UNUSED_DONT_SIGNAL_TRANSITION (-1) marks a state whose exit is not signalled.
     */
    enum PlayerState {
        UNUSED_DONT_SIGNAL_TRANSITION(-1L),
        PLAYING(0L),
        IDLE(1L),
        ENDED(2L),
        RESET(3L),
        BUFFERING(4L);

        public final long value;
        PlayerState(long value) {
            this.value = value;
        }
    };

    enum InternalState {
        IDLE(0L),
        BUFFERING(1L),
        PLAYING(2L),
        PAUSING(3L),
        PAUSED(4L),
        ENDED(5L);
        public final long value;

        InternalState(long value) {
            this.value = value;
        }

        /**
         * Several internal states share one player state: PAUSING and PAUSED both appear as IDLE,
         * and BUFFERING and ENDED both appear as BUFFERING. IDLE maps to the unsignalled value.
         */
        PlayerState mappedState() {
            switch (this) {
                case PAUSING:
                case PAUSED:
                    return PlayerState.IDLE;
                case PLAYING:
                    return PlayerState.PLAYING;
                case BUFFERING:
                case ENDED:
                    return PlayerState.BUFFERING;
                default:
                    return PlayerState.UNUSED_DONT_SIGNAL_TRANSITION;
            }
        }

        /**
         * Allowed next states for each state. IDLE can only move to BUFFERING, and ENDED can only
         * go back to BUFFERING, which seekTo relies on.
         */
        static Map<MediaSink.InternalState, List<MediaSink.InternalState>> transitions() {
            Map<MediaSink.InternalState, List<MediaSink.InternalState>> transitions = new HashMap<>();
            transitions.put(MediaSink.InternalState.IDLE, List.of(MediaSink.InternalState.BUFFERING));
            transitions.put(MediaSink.InternalState.BUFFERING, List.of(MediaSink.InternalState.PLAYING, MediaSink.InternalState.PAUSING, MediaSink.InternalState.ENDED));
            transitions.put(MediaSink.InternalState.PAUSING, List.of(MediaSink.InternalState.PAUSED, MediaSink.InternalState.ENDED));
            transitions.put(MediaSink.InternalState.PLAYING, List.of(MediaSink.InternalState.PAUSING, MediaSink.InternalState.BUFFERING, MediaSink.InternalState.ENDED));
            transitions.put(MediaSink.InternalState.PAUSED, List.of(MediaSink.InternalState.ENDED, MediaSink.InternalState.BUFFERING, MediaSink.InternalState.PLAYING));
            transitions.put(MediaSink.InternalState.ENDED, List.of(MediaSink.InternalState.BUFFERING));
            return transitions;
        }
    }

    /**
     * The native side is told only when the Fsm reports the change, the old state maps to a
     * signalled value, and the mapped player state differs. For example, PAUSING to PAUSED (both
     * IDLE) and IDLE to BUFFERING (leaving IDLE) send nothing, while PAUSED to PLAYING sends
     * PLAYING.
     */
    void changeState(InternalState next) {
        final InternalState previous = internalState.getCurrentState();
        Log.d(TAG, String.format("changeState %s -> %s", previous, next));
        if (internalState.changeState(next) && previous.mappedState().value >= 0 &&
                previous.mappedState() != internalState.getCurrentState().mappedState()) {
            Log.d(TAG, String.format("Calling onSinkStateChanged(%s)", internalState.getCurrentState().mappedState()));
            onSinkStateChanged(handle, internalState.getCurrentState().mappedState().value);
        }
    }

    void resetStats() {
        frameDecodedCount = 0L;
        frameRenderedCount = 0L;
        startPlaybackTime = System.currentTimeMillis();
        lastStatsTime = System.currentTimeMillis();
        droppedFrameCount = 0L;
    }

    //////// Decoder.Listener methods
    @Override
    public void onFrameDecoded(MediaSample.TrackID trackId, Decoder decoder, long presentationTimeUs) {
        frameDecodedCount++;
    }

    @Override
    public void onFrameRendered(MediaSample.TrackID trackId, Decoder decoder, long presentationTimeUs, boolean skipped, boolean isEndOfStream) {
        // The first-frame callback fires once for the first rendered frame from any decoder
        // calling this listener, and again only after reset clears the flag.
        if (skipped) {
            droppedFrameCount++;
        } else {
            frameRenderedCount++;
        }
        if (!hasFirstVideoFrame) {
            hasFirstVideoFrame = true;
            onSinkVideoFirstFrame(handle, presentationTimeUs);
        }

        // Report the stats every 100ms or so.
        long now = System.currentTimeMillis();
        final long STATS_POLL_TIME_MS = 100;
        // Stats go out only while PLAYING and at most once per 100 ms. Frame rate is rendered
        // frames over elapsed ms: 300 frames in 10,000 ms gives round(30.0) = 30.
        if (lastStatsTime < now - STATS_POLL_TIME_MS &&
            internalState.getCurrentState() == InternalState.PLAYING) {
            lastStatsTime = now;
            Statistics stats = new Statistics();
            stats.setDecodedFrames((int) frameDecodedCount);
            stats.setRenderedFrames((int) frameRenderedCount);
            final int framesPerSecond = (int) Math.round(((double)(frameRenderedCount  * 1000) / (double) (now - startPlaybackTime)));
            stats.setFrameRate(framesPerSecond);
            stats.setDroppedFrames((int) droppedFrameCount);
            stats.setBitRate(0);
            onSinkVideoStatistics(handle, stats);
        }
    }

    @Override
    public void onOutputFormatChanged(MediaSample.TrackID trackId, Decoder decoder, MediaFormat format) {
        // Only video decoders affect the reported size.
        if (trackId != MediaSample.TrackID.VIDEO) {
            return;
        }
        VideoRenderer.VideoSizeListener listener = platform.getVideoSizeListener();
        if (listener != null) {
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            // The crop bounds are inclusive, so the visible size uses them when all four keys
            // exist: crop-left 0 and crop-right 1919 give a width of 1920.
            if (format.containsKey(FORMAT_KEY_CROP_LEFT) && format.containsKey(FORMAT_KEY_CROP_RIGHT) && format.containsKey(FORMAT_KEY_CROP_TOP) && format.containsKey(FORMAT_KEY_CROP_BOTTOM)) {
                int cropLeft = format.getInteger(FORMAT_KEY_CROP_LEFT);
                int cropRight = format.getInteger(FORMAT_KEY_CROP_RIGHT);
                int cropTop = format.getInteger(FORMAT_KEY_CROP_TOP);
                int cropBottom = format.getInteger(FORMAT_KEY_CROP_BOTTOM);
                width = cropRight - cropLeft + 1;
                height = cropBottom - cropTop + 1;
            }
            Log.i(TAG, String.format("onOutputFormatChanged(%d, %d)", width, height));
            listener.onSizeChange(width, height);
        }
    }
    @Override
    public void onInputFormatChanged(MediaSample.TrackID trackId, Decoder decoder, MediaFormat format) {
        android.util.Log.d(TAG, "onInputFormatChanged");
        MediaDecoderInfo info = new MediaDecoderInfo(decoder.getCodec());
        onSinkFormatChanged(handle, trackId.value, info);
        if (trackId == MediaSample.TrackID.VIDEO) {
            String mime = format.getString(MediaFormat.KEY_MIME);
            platform.setVideoMediaType(mime);
            if (!hasUpdatedSize) {
                hasUpdatedSize = true;
                int width = format.getInteger(MediaFormat.KEY_WIDTH);
                int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                VideoRenderer.VideoSizeListener listener = platform.getVideoSizeListener();
                if (listener != null) {
                    listener.onSizeChange(width, height);
                }
            }
        }
    }

    @Override
    public void onNeedMoreData(MediaSample.TrackID trackId, Decoder decoder) {
        checkPlaybackReadyState();
    }

    @Override
    public void onError(MediaSample.TrackID trackId, Decoder decoder, Decoder.DecoderException e) {
        PlayerException ex = new PlayerException(decoder.tag(), ErrorType.ERROR, e.errorCode, e.getMessage());
        // The decoder's recoverability decides which native callback gets the error.
        if (e.isRecoverable) {
            onSinkRecoverableError(handle, ex);
        } else {
            onSinkError(handle, ex);
        }
    }

    ///////////////// MEMBERS //////////////////////////
    private final long handle; // JNI side pointer handle.
    /**
     * The application context is kept, so the sink holds no reference to a shorter-lived context.
     */
    private final Context context;
    /**
     * Reset on configure and on each move to PLAYING; it paces the statistics reports.
     */
    private long lastStatsTime;
    private final Platform platform;
    private long minBufferDurationMs;
    private final Fsm<InternalState> internalState;
    /**
     * Non-null only while playing without an audio track; pause and setBuffering release it and
     * set it to null.
     */
    private WallTimeSource wallTimeSource;
    private final SyncSource syncSource;
    private Surface outputSurface;
    private boolean hasFirstVideoFrame;
    private Map<Integer, Track> tracks;
    /**
     * Set by the first video input format change so the size from the input format is reported
     * once per session.
     */
    private boolean hasUpdatedSize = false;
    private long startPlaybackTime;
    private long frameDecodedCount;
    private long frameRenderedCount;
    private long droppedFrameCount;
    /**
     * Microseconds; only grows between seeks and resets, through onFrameReceived.
     */
    private long currentPlayheadUs = 0;
    private float playbackRate = 1.0f;
    /**
     * Set by play and cleared by pause and reset; checkPlaybackReadyState starts playback only
     * while it is true.
     */
    private boolean wantsToPlay;
    private float volume = 1.0f;

    ///////////////// JNI METHODS //////////////////////////
    native void onSinkDurationChanged(long handle, long durationUs);
    native void onSinkError(long handle, PlayerException error);
    native void onSinkRecoverableError(long handle, PlayerException error);
    native void onSinkFormatChanged(long handle, long trackId, MediaDecoderInfo info);
    native void onSinkStateChanged(long handle, long state);
    native void onSinkTimeUpdate(long handle, long timeUs);
    native void onSinkVideoStatistics(long handle, Statistics stats);
    native void onSinkVideoFirstFrame(long handle, long presentationTimeUs);
    native void onSinkModeChanged(long handle, long mode);
    native void releaseSample(long handle, long sampleId);
}

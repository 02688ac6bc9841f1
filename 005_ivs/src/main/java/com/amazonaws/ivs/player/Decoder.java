/*
 * Wraps an Android MediaCodec running in asynchronous callback mode and feeds it samples pulled
 * from an upstream Pullable, guarded by an enum-driven state machine. Codec callbacks and buffer
 * submission run on a private HandlerThread: onInputBufferAvailable queues free input indices, and
 * maybeSubmitBuffers pairs each index with a sample, holding back a sample in nextSample when no
 * index is free or the codec refuses it. A decoder goes through initialize, then the subclass's
 * configure, and must reach FLUSHED before play starts the codec. A mime change mid-stream queues
 * an end-of-stream buffer and sets awaitingReconfigure until handleReconfiguration rebuilds the
 * codec.
 */
package com.amazonaws.ivs.player;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Subclasses supply tag() for logging and configure(), which sets up the codec after initialize
 * has created it and set its callback.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public abstract class Decoder extends MediaCodec.Callback {
    /**
     * Delay before maybeSubmitBuffers tries again after upstream had no sample ready.
     */
    protected static final int RETRY_DELAY_MS = 100;
    protected static final int MICROSECONDS_PER_SECOND = 1000000;
    protected static final int BYTES_PER_SAMPLE = 2;

    protected abstract String tag();

    protected enum InternalState {
        ERROR,
        UNINITIALIZED,
        INITIALIZING,
        CONFIGURED,
        FLUSHING,
        FLUSHED,
        RUNNING,
        PAUSED,
        RELEASED;

        /**
         * Allowed moves for the state machine, so any move not listed makes changeState return
         * false. For example, CONFIGURED can only go to FLUSHED or RELEASED, so a configured codec
         * must be flushed before play can start it. FLUSHING must pass through FLUSHED before
         * RUNNING, and RELEASED has no way out.
         */
        static Map<InternalState, List<InternalState>> transitions() {
            Map<InternalState, List<InternalState>> transitions = new HashMap<>();

            transitions.put(ERROR, List.of(UNINITIALIZED, RELEASED));
            transitions.put(UNINITIALIZED, List.of(INITIALIZING, RELEASED));
            transitions.put(INITIALIZING, List.of(CONFIGURED, RELEASED, ERROR));
            transitions.put(CONFIGURED, List.of(FLUSHED, RELEASED));
            transitions.put(FLUSHING, List.of(FLUSHED, ERROR));
            transitions.put(FLUSHED, List.of(RUNNING, ERROR, UNINITIALIZED, RELEASED));
            transitions.put(RUNNING, List.of(PAUSED, ERROR, FLUSHING, UNINITIALIZED, RELEASED));
            transitions.put(PAUSED, List.of(RUNNING, ERROR, FLUSHING, UNINITIALIZED, RELEASED));
            transitions.put(RELEASED, List.of());
            return transitions;
        }
    }

    /**
     * Set once an end-of-stream buffer has been queued for a mime change; while it is true,
     * enqueueInputSample refuses every sample, so samples wait in nextSample. It is cleared on the
     * handler thread by handleReconfiguration.
     */
    protected boolean awaitingReconfigure = false;

    interface Listener {
        void onFrameDecoded(MediaSample.TrackID trackId, Decoder decoder, long playhead);
        void onFrameRendered(MediaSample.TrackID trackId, Decoder decoder, long playhead, boolean first, boolean underrun);
        void onNeedMoreData(MediaSample.TrackID trackId, Decoder decoder);
        void onInputFormatChanged(MediaSample.TrackID trackId, Decoder decoder, MediaFormat format);
        void onOutputFormatChanged(MediaSample.TrackID trackId, Decoder decoder, MediaFormat format);
        void onError(MediaSample.TrackID trackId, Decoder decoder, DecoderException e);
    }

    /**
     * isRecoverable decides in onError whether the codec is rebuilt or the state goes to ERROR;
     * errorCode comes from the CodecException, or is -1 or -2 for errors raised here.
     */
    static class DecoderException extends Exception {
        public final boolean isRecoverable;
        public final int errorCode;

        DecoderException(Exception e, boolean isRecoverable, int errorCode) {
            super(e);
            this.isRecoverable = isRecoverable;
            this.errorCode = errorCode;
        }
    }

    public MediaCodec getCodec() { return decoder; }
    /**
     * Guarded by synchronized(state) in getCurrentState and changeState; play calls compareAndSet
     * on it directly.
     */
    protected final Fsm<InternalState> state = new Fsm<>(InternalState.transitions(), InternalState.UNINITIALIZED);
    /**
     * One-shot callbacks keyed by target state; changeState removes and runs a callback when it
     * enters that state, while still holding the state lock.
     */
    protected final Map<InternalState, Runnable> stateCallbacks = new HashMap<>();

    protected MediaCodec decoder;
    protected MediaFormat decoderFormat;
    protected String formatHash = "";
    protected Handler handler;

    /**
     * A sample already taken from upstream but not yet queued to the codec; the next submission
     * pass uses it before taking a new one.
     */
    protected MediaSample nextSample = null;

    protected long currentPlayhead;

    protected final MediaSample.TrackID trackId;
    protected final Listener listener;
    /**
     * Input buffer indices the codec has handed out through onInputBufferAvailable and not yet
     * filled; guarded by its own lock because the codec callback and maybeSubmitBuffers both touch
     * it.
     */
    protected final ArrayDeque<Integer> bufferQueue;
    /**
     * Presentation times of samples queued to the codec; cleared by clearBufferQueue on flush and
     * stop.
     */
    protected final ArrayDeque<Long> expectedTimestamps;
    protected Pullable<MediaSample> upstream;
    protected MediaCrypto mediaCrypto;

    protected InternalState getCurrentState() {
        synchronized(state) { return state.getCurrentState(); }
    }

    /**
     * Blocks the caller until changeState next enters waitForState, even if the decoder is already
     * in it. A second waiter for the same state replaces the first, and an interrupt returns
     * without the state having been reached.
     */
    protected void awaitState(InternalState waitForState) {
        CountDownLatch condition = new CountDownLatch(1);
        stateCallbacks.put(waitForState, condition::countDown);
        try { condition.await(); } catch (InterruptedException ignore) {}
    }

    /**
     * Returns false and leaves the state unchanged when the state machine refuses the move; a
     * registered callback for the new state runs before the lock is released.
     */
    protected boolean changeState(InternalState newState) {
        synchronized (state) {
            Log.d(tag(), String.format("changeState: %s -> %s", state.getCurrentState(), newState));
            boolean changed = state.changeState(newState);
            if (!changed) {
                Log.w(tag(), "Could not move to " + newState);
                return false;
            }
            if (stateCallbacks.containsKey(newState)) {
                Runnable stateCallback = stateCallbacks.remove(newState);
                if (stateCallback != null) stateCallback.run();
            }
        }
        return true;
    }

    /**
     * Each decoder gets its own HandlerThread; the codec callbacks and all posted submission work
     * run on its looper.
     */
    protected Decoder(Listener listener, MediaSample.TrackID trackId, String threadName, int threadPriority) {
        this.listener = listener;
        this.trackId = trackId;

        HandlerThread thread = new HandlerThread(threadName, threadPriority);
        thread.start();
        handler = new Handler(thread.getLooper());
        currentPlayhead = 0;
        bufferQueue = new ArrayDeque<>();
        expectedTimestamps = new ArrayDeque<>();
    }

    /**
     * Leaves handler, listener and trackId null; listener calls elsewhere check for null first.
     */
    protected Decoder() {
        listener = null;
        trackId = null;
        bufferQueue = new ArrayDeque<>();
        expectedTimestamps = new ArrayDeque<>();
    }

    /**
     * Does nothing unless the move to INITIALIZING is allowed, which is only from UNINITIALIZED.
     * It tries a hardware codec first, then a software one; if both fail, the state goes to ERROR
     * and a non-recoverable error with code -2 is raised, so onError does not try to rebuild.
     */
    protected void initialize(MediaFormat decoderFormat, boolean softwareDecoder) {
        if (!changeState(InternalState.INITIALIZING)) return;

        this.decoderFormat = decoderFormat;
        formatHash = hashMediaFormat(decoderFormat);

        // Determine if we need to configure for DRM
        DrmSession drm = DrmSession.get(decoderFormat);
        // Must be set before createCodec, which asks mediaCrypto whether the mime needs a secure
        // decoder.
        mediaCrypto = drm == null ? null : drm.getMediaCrypto(decoderFormat);

        decoder = createCodec(decoderFormat, softwareDecoder);
        if (!softwareDecoder && decoder == null) {
            decoder = createCodec(decoderFormat, true);
        }

        if (decoder == null) {
            changeState(InternalState.ERROR);
            DecoderException e = new DecoderException(
                new IllegalStateException("Decoder could not be created"), false, -2
            );
            onError(e);
            return;
        }

        // MediaCodec needs the callback set before configure for asynchronous mode; passing
        // handler makes every callback run on this decoder's thread.
        decoder.setCallback(this, handler);
        configure();
    }

    /**
     * Throws IllegalStateException when a software codec is asked for but the crypto needs a
     * secure component. Because initialize falls back to software when hardware creation returns
     * null, encrypted content that needs a secure decoder ends in this exception rather than the
     * -2 error.
     */
    protected MediaCodec createCodec(MediaFormat decoderFormat, boolean softwareDecoder) {
        String mime = decoderFormat.getString(MediaFormat.KEY_MIME);

        // Determine if the format requires a secure decoder
        boolean requiresSecureDecoder = mediaCrypto != null && mediaCrypto.requiresSecureDecoderComponent(mime);

        // There's no software decoder that can decrypt with a secure decoder component
        if (softwareDecoder && requiresSecureDecoder) {
            throw new IllegalStateException("Cannot use software decoder with secure content that requires hardware decoder");
        }

        return softwareDecoder ?
                MediaCodecFactory.createSoftwareCodec(mime) :
                MediaCodecFactory.createCodec(mime, requiresSecureDecoder);
    }

    protected abstract void configure();

    /**
     * The first play after a flush moves FLUSHED to RUNNING and starts the codec. Submission then
     * begins when the codec reports free input buffers, so no explicit submit is needed. From
     * PAUSED, the move to RUNNING submits at once. An IllegalStateException from start is reported
     * as recoverable, so the codec is rebuilt.
     */
    public void play() {
        if (this.state.compareAndSet(InternalState.FLUSHED, InternalState.RUNNING)) {
            try {
                decoder.start();
            } catch (MediaCodec.CodecException e) {
                onError(decoder, e);
            } catch (IllegalStateException e) {
                // IllegalStateException can leak through from MediaCodec besides CodecException.
                // Catch it separately, so it does not crash the app.
                Log.e(tag(), "MediaCodec state out of sync with decoder: " + e);
                var ex = new IllegalStateException("MediaCodec state out of sync with decoder (start)", e);
                onError(new DecoderException(ex, true, -1));
            }
            return;
        }
        if (changeState(InternalState.RUNNING)) {
            maybeSubmitBuffers();
        }
    }

    public void pause() {
        changeState(InternalState.PAUSED);
    }

    /**
     * The codec is stopped only when the move to UNINITIALIZED is allowed, which is from FLUSHED,
     * RUNNING, PAUSED or ERROR.
     */
    public void stop() {
        Log.d(tag(), "stop()");
        if (changeState(InternalState.UNINITIALIZED)) {
            decoder.stop();
            clearBufferQueue();
        }
    }

    /**
     * If the decoder is already FLUSHED, this only clears the queues. Emptying formatHash makes
     * the next sample count as a format change, so listeners get onInputFormatChanged again. After
     * a flush in asynchronous mode MediaCodec needs start again, which play does through its
     * FLUSHED check.
     */
    public void flush() {
        if (getCurrentState() == InternalState.FLUSHED) {
            clearBufferQueue();
            return;
        }
        if (changeState(InternalState.FLUSHING)) {
            try {
                formatHash = "";
                clearBufferQueue();
                decoder.flush();
                nextSample = null;
                changeState(InternalState.FLUSHED);
            } catch (MediaCodec.CodecException e) {
                onError(decoder, e);
            } catch (IllegalStateException e) {
                // IllegalStateException can leak through from MediaCodec besides CodecException.
                // Catch it separately, so it does not crash the app.
                Log.e(tag(), "MediaCodec state out of sync with decoder: " + e);
                var ex = new IllegalStateException("MediaCodec state out of sync with decoder (flush)", e);
                // Unlike in play, a failed flush is reported as non-recoverable and moves the
                // decoder to ERROR.
                onError(new DecoderException(ex, false, -1));
            }
        }
    }

    public void reset() {
        stop();
        clearBufferQueue();
        nextSample = null;
    }

    public void endOfStream() {
        // Posted so the remaining upstream samples, including one flagged as end of stream, are
        // drained on the handler thread.
        handler.post(this::maybeSubmitBuffers);
    }

    public void seekTo(long presentationTimeUs) {
        flush();
        // Set after the flush so the playhead is not changed when the flush is refused.
        currentPlayhead = presentationTimeUs;
    }

    protected void clearBufferQueue() {
        synchronized(bufferQueue) { bufferQueue.clear(); }
        synchronized(expectedTimestamps) { expectedTimestamps.clear(); }
    }

    protected boolean isExpected(long presentationTimeUs) {
        synchronized(expectedTimestamps) {
            return expectedTimestamps.contains(presentationTimeUs);
        }
    }

    protected void setExpected(long expectedTimestampUs) {
        synchronized(expectedTimestamps) { expectedTimestamps.add(expectedTimestampUs); }
    }

    /**
     * ArrayDeque.remove(Object) drops only the first matching entry, so a timestamp queued twice
     * needs two calls.
     */
    protected void removeExpected(long expectedTimestampUs) {
        synchronized(expectedTimestamps) { expectedTimestamps.remove(expectedTimestampUs); }
    }

    /**
     * Submits a single sample from Upstream to the Decoder. Returns true if the sample was accepted,
     * false otherwise.
     *
     * @param index the Decoder's index of the input buffer to submit to
     * @param sample the {@link MediaSample} to submit
     * @return true if the sample was accepted just now.
     */
    boolean enqueueInputSample(int index, MediaSample sample) throws IllegalStateException {
        var currentState = getCurrentState();
        // An end-of-stream sample is passed on even when the decoder is not RUNNING.
        if (currentState != InternalState.RUNNING && !sample.isEndOfStream) return false;

        if (awaitingReconfigure) {
            Log.d(tag(), "Awaiting reconfigure, rejecting");
            return false;
        }

        ByteBuffer decoderBuffer;
        try {
            decoderBuffer = decoder.getInputBuffer(index);
        } catch (MediaCodec.CodecException e) {
            onError(decoder, e);
            return false;
        }
        if (decoderBuffer == null) {
            Log.e(tag(), "getInputBuffer == null");
            return false;
        }

        // Rewinding the source after copying lets the same sample be copied again if it is refused
        // below and kept in nextSample.
        decoderBuffer.put(sample.buffer);
        ((Buffer) sample.buffer).rewind();

        // Set flags for the Decoder
        int flags = 0;
        if (sample.isSyncSample) {
            flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
        }
        if (sample.isEndOfStream) {
            Log.d(tag(), "marking EOS");
            flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        }

        // The hash is the format's toString, so a change in any key, not only the mime, counts as
        // a new format and updates decoderFormat.
        String sampleFormatHash = hashMediaFormat(sample.format);
        if (!sampleFormatHash.equals(formatHash)) {
            var currentMime = decoderFormat.getString(MediaFormat.KEY_MIME);
            var newMime = sample.format.getString(MediaFormat.KEY_MIME);

            decoderFormat = sample.format;
            formatHash = hashMediaFormat(decoderFormat);

            if (listener != null) listener.onInputFormatChanged(trackId, this, sample.format);

            // For example, a switch from video/avc to video/hevc queues an empty end-of-stream
            // buffer at the sample's time and returns false, so maybeSubmitBuffers keeps the
            // sample for the rebuilt codec. A change that keeps the mime falls through and queues
            // the sample normally.
            if (shouldReconfigureForFormat(currentMime, newMime)) {
                awaitingReconfigure = true;
                Log.d(tag(), "Format change requires reconfiguration");
                try {
                    decoder.queueInputBuffer(index, 0, 0,
                        sample.presentationTimeUs,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } catch (MediaCodec.CodecException e) {
                    onError(decoder, e);
                }
                return false;
            }
        }

        long usec = sample.presentationTimeUs;
        // The codec reads sample.size bytes from offset 0 of the copy; flags carry the key-frame
        // and end-of-stream marks set above.
        decoder.queueInputBuffer(index, 0, sample.size, usec, flags);
        expectedTimestamps.add(usec);
        return true;
    }

    /**
     * Subclasses may override this to decide which format changes need a new codec; the default is
     * any mime change.
     */
    protected boolean shouldReconfigureForFormat(String currentMime, String newMime) {
        // Reconfigure if mime type changed
        return !newMime.equals(currentMime);
    }

    protected void handleReconfiguration() {
        if (awaitingReconfigure) {
            // Posted so the rebuild runs on the handler thread: stop moves to UNINITIALIZED,
            // initialize rebuilds a hardware codec from the latest decoderFormat, and play tries
            // to resume.
            handler.post(() -> {
                Log.d(tag(), "Reconfiguring decoder");
                awaitingReconfigure = false;
                stop();
                initialize(decoderFormat, false);
                play();
            });
        }
    }

    /**
     * Keeps taking samples and free input indices until the decoder leaves RUNNING. It stops early
     * in three cases: no sample (the listener is asked for more and a retry is posted), no free
     * index (the sample waits for onInputBufferAvailable), or a refused sample (both are kept).
     * Every exit leaves the pending sample in nextSample, so no data is dropped between passes.
     */
    protected void maybeSubmitBuffers() {
        if (upstream == null) { return; }

        // If we're no longer running, don't submit more buffers
        while (getCurrentState() == InternalState.RUNNING) {
            // Clearing nextSample right after reading it keeps a sample from being used twice;
            // each exit path below sets it again when needed.
            var sample = nextSample != null ? nextSample : upstream.take();
            nextSample = null;
            if (sample == null) {
                // If no sample is immediately available, ping the listener to get more
                if (listener != null) listener.onNeedMoreData(trackId, this);
                handler.postDelayed(this::maybeSubmitBuffers, RETRY_DELAY_MS);
                break;
            }

            var queueIsEmpty = true;
            int index = 0;
            synchronized(bufferQueue) {
                queueIsEmpty = bufferQueue.isEmpty();
                if (!queueIsEmpty) index = bufferQueue.remove();
            }

            // No buffers means we're waiting on the callback
            if (queueIsEmpty) {
                nextSample = sample;
                break;
            }

            try {
                if (!enqueueInputSample(index, sample)) {
                    // The Enqueue() didn't work because we're not ready yet, wait for the callback
                    synchronized(bufferQueue) {
                        // Put back at the front so the same buffer is used first on the next pass.
                        bufferQueue.addFirst(index);
                        nextSample = sample;
                    }
                    break;
                }
            } catch (IllegalStateException ignore) {
                // Ignore illegal state exception when sending the buffer to the decoder
                nextSample = sample;
            }
        }
    }

    public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
        // Runs on the handler thread; the index is queued before the submit is posted, so that
        // pass can find it.
        synchronized(bufferQueue) { bufferQueue.add(index); }
        handler.post(this::maybeSubmitBuffers);
    }

    public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
        Log.e(tag(), "Got error: " + e);
        var exception = new DecoderException(e, e.isRecoverable(), e.getErrorCode());
        onError(exception);
    }

    /**
     * A recoverable error stops the codec and rebuilds a hardware codec from the last
     * decoderFormat; a fatal one moves to ERROR. The listener is told in both cases, after the
     * state has changed.
     */
    void onError(@NonNull DecoderException exception) {
        if (!exception.isRecoverable) {
            changeState(InternalState.ERROR);
        } else {
            // Should be in UNINITIALIZED state after this
            stop();
            initialize(decoderFormat, false);
        }

        if (listener != null) {
            listener.onError(trackId, this, exception);
        }
    }

    public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
        Log.d(tag(), "Output format changed: " + format);
        if (listener != null) listener.onOutputFormatChanged(trackId, this, format);
    }

    /**
     * Format identity is its string form, so two formats match only if they print the same keys
     * and values.
     */
    protected String hashMediaFormat(MediaFormat format) {
        return format.toString();
    }
}

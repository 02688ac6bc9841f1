/*
 * Decodes compressed video samples pulled from an upstream Pullable with a MediaCodec and hands
 * each output buffer, wrapped as a DecodedImageBuffer, to a downstream video filter whose input
 * surface the codec renders into. configure sizes the codec through VideoDecoderConfig, then moves
 * the state through CONFIGURED to FLUSHED. For each output buffer, onOutputBufferAvailable decides
 * whether the frame should be shown and attaches render and release callbacks, which the last
 * consumer runs to either render or discard the codec buffer. The actual playhead, set by seekTo
 * and by the sync source, makes frames that lag too far behind it go unrendered.
 */
package com.amazonaws.ivs.player;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;

/**
 * A {@link Decoder} implementation for video MediaSamples.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
class VideoDecoder extends Decoder
        implements VideoFilter<Pullable<MediaSample>, DecodedImageBuffer>, SyncObserver {
    private static final String TAG = "VideoDecoder";

    /**
     * Derives the decoder's maximum frame size. It starts at 1920x1080 and rises to 3840x2160 only
     * when the codec reports 2160 among its supported heights for width 3840.
     * MediaCodecFactory.limitMaxDecodeSize can force it back to 1080p by codec name, whatever the
     * capabilities say.
     */
    static class VideoDecoderConfig {
        private static final int WIDTH_1080P = 1920;
        private static final int HEIGHT_1080P = 1080;
        private static final int WIDTH_2160P = 3840;
        private static final int HEIGHT_2160P = 2160;
        final boolean supportsAdaptivePlayback;
        final int maxWidth;
        final int maxHeight;
        /**
         * Stays null when the capabilities lookup for the mime type fails; adaptive playback is
         * then treated as unsupported.
         */
        MediaCodecInfo.CodecCapabilities codecCapabilities = null;
        MediaCodecInfo.VideoCapabilities videoCapabilities = null;

        VideoDecoderConfig(final MediaCodec decoder, final String mime) {
            try {
                codecCapabilities = decoder.getCodecInfo().getCapabilitiesForType(mime);
                videoCapabilities = codecCapabilities.getVideoCapabilities();
            } catch (final IllegalArgumentException e) {
                codecCapabilities = null;
                Logging.e("Failed to get codec capabilities", e);
            }

            int width = WIDTH_1080P;
            int height = HEIGHT_1080P;
            if (codecCapabilities != null) {
                supportsAdaptivePlayback =
                        codecCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);

                try {
                    // getSupportedHeightsFor throws IllegalArgumentException when the width itself
                    // is unsupported; the catch below ignores it and keeps the 1080p bound.
                    final Range<Integer> heights = videoCapabilities.getSupportedHeightsFor(WIDTH_2160P);
                    if (heights.contains(HEIGHT_2160P)) {
                        width = WIDTH_2160P;
                        height = HEIGHT_2160P;
                    }
                } catch (final IllegalArgumentException ignore) {}
            } else {
                supportsAdaptivePlayback = false;
            }

            // Some decoders are limited to 1080p regardless of their reported capabilities.
            if (MediaCodecFactory.limitMaxDecodeSize(decoder.getName())) {
                width = WIDTH_1080P;
                height = HEIGHT_1080P;
            }

            maxWidth = width;
            maxHeight = height;
        }

        /**
         * Fixed fallback: 1080p and no adaptive playback, with both capability fields left null.
         */
        private VideoDecoderConfig() {
            supportsAdaptivePlayback = false;
            maxWidth = WIDTH_1080P;
            maxHeight = HEIGHT_1080P;
        }
    }

    private Surface outputSurface;
    private VideoFilter<DecodedImageBuffer, ?> outputFilter;
    private VideoDecoderConfig config;
    /**
     * Playhead reported by seekTo or the sync source, in microseconds; compared against each
     * frame's timestamp in shouldRenderFrame.
     */
    private long actualPlayheadUs = 0L;

    // Frames lagging the actual playhead by this much or more are not rendered.
    private final long playheadToleranceUs = 100L * 1000L;

    VideoDecoder(final Listener listener) { super(listener, MediaSample.TrackID.VIDEO, "MediaSink.video", -10); }

    @Override
    protected String tag() { return TAG; }

    void initialize(final MediaFormat format) { super.initialize(format, false); }

    @Override
    protected void configure() {
        // Rebuilt on every configure, so the bounds always match the current codec instance and
        // mime type.
        config = new VideoDecoderConfig(decoder, decoderFormat.getString(MediaFormat.KEY_MIME));
        // The max size keys are set only for adaptive codecs, letting them change resolution up to
        // this bound without a reconfigure.
        if (config.supportsAdaptivePlayback) {
            decoderFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, config.maxWidth);
            decoderFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, config.maxHeight);
        }

        try {
            // outputSurface must already be set (by setOutput) for frames to reach the downstream
            // filter's surface; a later surface change takes effect only on the next configure.
            decoder.configure(decoderFormat, outputSurface, mediaCrypto, 0);
            changeState(InternalState.CONFIGURED);
            // The listener sees the format while the state is CONFIGURED, before it moves to
            // FLUSHED.
            if (listener != null) { listener.onInputFormatChanged(trackId, this, decoderFormat); }
            changeState(InternalState.FLUSHED);
        } catch (final MediaCodec.CodecException e) {
            onError(decoder, e);
        } catch (final IllegalStateException e) {
            final IllegalStateException ex = new IllegalStateException("MediaCodec state out of sync with decoder (start)", e);
            onError(new DecoderException(ex, false, -1));
        }
    }

    @Override
    protected boolean shouldReconfigureForFormat(final String former, final String current) {
        // Without adaptive playback every format change forces a reconfigure. With it, a
        // reconfigure happens only when the format keys differ, for example when the mime type or
        // codec-specific data changes.
        return !config.supportsAdaptivePlayback || !current.equals(former);
    }

    @Override
    public Surface getInputSurface() { return null; }

    @Override
    public void setOutputSurface(final Surface surface) { outputSurface = surface; }

    @Override
    public void setOutput(final Filter<DecodedImageBuffer, ?> output)
    {
        // The output must be a VideoFilter, or the cast throws ClassCastException. Its input
        // surface becomes the codec's output surface.
        outputFilter = (VideoFilter<DecodedImageBuffer, ?>) output;
        setOutputSurface(outputFilter.getInputSurface());
    }

    @Override
    public void receive(final Pullable<MediaSample> upstream) { this.upstream = upstream; }

    @Override
    public void release(final Handler releaseHandler) {
        // Signals end of stream first; teardown proceeds only if the transition to RELEASED is
        // accepted.
        endOfStream();
        if (changeState(InternalState.RELEASED)) {
            if (releaseHandler != null) {
                // With a handler, stopping and releasing the codec runs later on that handler's
                // thread; otherwise it runs synchronously here.
                releaseHandler.post(this::releaseInternal);
            } else {
                releaseInternal();
            }
        }
    }

    private void releaseInternal() {
        // Rechecked because a posted task may run after the state has moved on.
        if (getCurrentState() == InternalState.RELEASED) {
            try {
                decoder.stop();
            } catch (final Exception e) {
                Log.e(TAG, "Caught error stopping decoder: " + e);
            }
            try {
                decoder.release();
            } catch (final Exception e) {
                Log.e(TAG, "Caught error releasing decoder: " + e);
            }
            // Quits the decoder handler's looper last, after the codec is stopped and released.
            handler.getLooper().quitSafely();
        }
    }

    public void onOutputBufferAvailable(@NonNull final MediaCodec codec, final int bufferIndex, @NonNull final MediaCodec.BufferInfo bufferInfo) {
        final boolean endOfStream = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0;
        // Evaluated once, when the buffer arrives; the render callback uses this captured value
        // even if the state changes later.
        final boolean shouldRender = shouldRenderFrame(bufferInfo);

        // since this was the EOS buffer, resume Sample pump to begin process of reconfiguration
        if (endOfStream && awaitingReconfigure) {
            handleReconfiguration();
            return;
        }

        final FrameInfo frameInfo = new FrameInfo(bufferInfo.presentationTimeUs, 0L, endOfStream);
        final DecodedImageBuffer imageBuffer =  new DecodedImageBuffer(frameInfo, bufferIndex);
        //Plug in our release and render callbacks: these will be executed by the last consumer of this buffer.
        imageBuffer.releaseCallback = () -> {
            if (! imageBuffer.rendered && isExpected(bufferInfo.presentationTimeUs)) { //Throw away frames which were not pulled from our downstream.
                try {
                    codec.releaseOutputBuffer(bufferIndex, false);
                } catch (final MediaCodec.CodecException e) {
                    onError(codec, e);
                } catch (final IllegalStateException e) {
                    // ignored
                }
                if (listener != null) {
                    listener.onFrameRendered(trackId, this, bufferInfo.presentationTimeUs, false, endOfStream);
                }
            }
            removeExpected(bufferInfo.presentationTimeUs);
        };

        // Returns true only when the buffer is actually sent for display. The render time passes
        // as nanoseconds, for example 2,000,000 µs becomes 2,000,000,000 ns.
        imageBuffer.render = () -> {
            // Setting rendered makes the later release callback skip the discard path for this
            // buffer.
            imageBuffer.rendered = shouldRender;  //Tell all the filters downstream of this that they should not plug the buffer.
            if (shouldRender && isExpected(bufferInfo.presentationTimeUs)) {
                try {
                    if (listener != null) {
                        listener.onFrameRendered(trackId, this, bufferInfo.presentationTimeUs, false, endOfStream);
                    }
                    codec.releaseOutputBuffer(bufferIndex, bufferInfo.presentationTimeUs * 1000L);
                } catch (final MediaCodec.CodecException e) {
                    onError(codec, e);
                } catch (final IllegalStateException ignore) {
                    Log.e(TAG, "IllegalStateException "+bufferInfo.presentationTimeUs);
                }
                return true;
            } else return false;
        };

        // End-of-stream buffers go downstream even when not rendered. The playhead only moves
        // forward; for example, with a playhead of 5,000,000 and a frame at 4,900,000, it stays
        // 5,000,000. Other buffers are released at once through the discard path.
        if (outputFilter != null && (shouldRender || endOfStream)) {
            currentPlayhead = Math.max(currentPlayhead, bufferInfo.presentationTimeUs);
            outputFilter.receive(imageBuffer);
        } else {
            imageBuffer.release();
        }

        if (listener != null) {
            // Reported for every output buffer except an end-of-stream buffer consumed by a
            // pending reconfigure.
            listener.onFrameDecoded(trackId, this, bufferInfo.presentationTimeUs);
        }
    }

    /**
     * Renders only while RUNNING or PAUSED, at or after currentPlayhead, still expected, and
     * lagging the actual playhead by less than 100 ms. With actualPlayheadUs 5,000,000, a frame at
     * 4,850,000 lags 150,000 and is skipped, while one at 4,950,000 lags 50,000 and passes. Frames
     * ahead of the playhead give a negative lag and pass.
     */
    private boolean shouldRenderFrame(final MediaCodec.BufferInfo bufferInfo) {
        final InternalState currentState = getCurrentState();
        return (currentState == InternalState.RUNNING || currentState == InternalState.PAUSED) &&
                bufferInfo.presentationTimeUs >= currentPlayhead &&
                actualPlayheadUs - bufferInfo.presentationTimeUs < playheadToleranceUs &&
                isExpected(bufferInfo.presentationTimeUs);
    }

    @Override
    protected String hashMediaFormat(final MediaFormat mediaFormat) {
        final int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        final int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        final String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        String parameterSetsHash0 = "";
        String parameterSetsHash1 = "";

        final ByteBuffer csd0 = mediaFormat.getByteBuffer(MediaFormat.KEY_CSD_0);
        final ByteBuffer csd1 = mediaFormat.getByteBuffer(MediaFormat.KEY_CSD_1);
        if (csd0 != null) { parameterSetsHash0 = "," + csd0.hashCode(); }
        if (csd1 != null) { parameterSetsHash1 = "," + csd1.hashCode(); }

        return "," + width + "," + height + "," + mime + parameterSetsHash0 + parameterSetsHash1;
    }

    @Override
    public void seekTo(final long timeUs) {
        super.seekTo(timeUs);
        // Moving the actual playhead to the seek target makes frames more than 100 ms before it go
        // unrendered.
        actualPlayheadUs = timeUs;
    }

    @Override
    public void onSyncSourceConnected(final SyncSource source) { }

    /**
     * Tracks the sync source's target time for the lag check in shouldRenderFrame.
     */
    @Override
    public void onTargetTimeChanged(final SyncSource source, final long timestampUs) { actualPlayheadUs = timestampUs; }

    @Override
    public void onSyncSourceDisconnected(final SyncSource source) { }
}

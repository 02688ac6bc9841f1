/*
 * Adapts a VideoFrameTransformer to the video filter chain. Construction creates the EGL manager
 * and hardware info, throwing their errors, then initializes the transformer, whose input surface
 * upstream decoders render into. Each decoded buffer goes to the transformer with its release
 * callback wrapped, so that on release the frame's FrameInfo is passed to the next filter before
 * the original callback runs. Play, pause, stop, seek and sync target changes map onto transformer
 * play, pause, flush and presentation timestamp plug updates.
 */
package com.amazonaws.ivs.player;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

class VideoFrameTransformerFilter implements VideoFilter<DecodedImageBuffer, FrameInfo>, SyncObserver {

    private final VideoFrameTransformer transformer;

    private Filter<FrameInfo, ?> output = null;

    VideoFrameTransformerFilter(final Consumer<RuntimeException> errorCallback, final Consumer<Object> analyticsCallback, final Context context) {
        // Requires the application context; this is checked only when assertions are enabled.
        assert context == context.getApplicationContext();
         transformer = new VideoFrameTransformer(errorCallback, analyticsCallback);
        final Result<EGLException, EGLManager> eglManager = EGLManager.create();
        if( !eglManager.isOk() ) {
            // Throws before init, so a failed EGL setup leaves the transformer uninitialized.
            throw eglManager.getError();
        }

        final Result<EGLException, HardwareInfo> hardwareInfoResult = HardwareInfo.create( context, eglManager.getValue() );
        if( !hardwareInfoResult.isOk() ) {
            throw hardwareInfoResult.getError();
        }

        transformer.init(eglManager.getValue(), hardwareInfoResult.getValue());
    }

    @Override
    public void play() { transformer.play(); }

    @Override
    public void pause() {
        transformer.pause();
        // Pausing also drops every queued sample and waits for the frame in flight, so it behaves
        // exactly like stop.
        transformer.flush();
    }

    @Override
    public void stop() {
        transformer.pause();
        transformer.flush();
    }

    @Override
    public void flush() { transformer.flush(); }

    /**
     * Seek to timeUs: this will cause the next frames received to be flushed instead of rendered,
     * until timeUs is reached.
     * @param timeUs desired seek time.
     */
    @Override
    public void seekTo(final long timeUs) {
        // The plug is set before flushing: queued samples later than the plug are held back, and
        // while paused, samples earlier than it are dropped.
        transformer.setPresentationTimestampPlug(timeUs);
        flush();
    }

    @Override
    public void setOutput(final Filter<FrameInfo, ?> output) { this.output = output; }

    @Override
    public void setOutputSurface(Surface surface) { transformer.setOutputSurface(surface); }

    @Override
    public Surface getInputSurface()
    {
        return transformer.getInputSurface();
    }

    @Override
    public void receive(final DecodedImageBuffer sample) {
        final Releasable r = sample.releaseCallback;
        // Downstream receives the FrameInfo only when the transformer releases the sample; the
        // decoder's own callback then runs and returns the codec buffer.
        sample.releaseCallback = ()->{
            if( sample.info.isEndOfStream ) {
                Log.d("VideoFrameTransformer", "reached EOS");
            }
            if(output != null) {output.receive(sample.info);}
            if( r != null ) { r.release(); }
        };

        if( sample.info.isEndOfStream ) {
            Log.d("VideoFrameTransformer", "Have an EOS sample, passing to transformer.");
        }
        // Posts to the transformer's render handler thread, so this returns before the frame is
        // drawn.
        transformer.submitVideoSample(sample);
    }

    @Override
    public void release(final Handler releaseHandler) {
        if (releaseHandler != null) {
            releaseHandler.post(transformer::release);
        } else {
            transformer.release();
        }
    }

    @Override
    public long bufferDurationMs() {
        // Span between the first and last queued timestamps, truncated to milliseconds; for
        // example, 45,500 µs gives 45.
        final long bufferDuration = transformer.bufferDurationUs();
        return bufferDuration / 1000L;
    }

    @Override
    public void onSyncSourceConnected(final SyncSource source) { }

    @Override
    public void onTargetTimeChanged(final SyncSource source, final long timestampUs) {
        // Non-positive targets are ignored. Submitting null re-runs the render step so that
        // samples now within the new plug can be drawn.
        if( timestampUs > 0) {
            transformer.setPresentationTimestampPlug(timestampUs);
            transformer.submitVideoSample(null);
        }
    }

    @Override
    public void onSyncSourceDisconnected(final SyncSource source) { }
}

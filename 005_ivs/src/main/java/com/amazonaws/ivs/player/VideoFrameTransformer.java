package com.amazonaws.ivs.player;

import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Receives video frames from a MediaCodec decoder, as soon as the frames are available.
 * Renders those frames and their timing to a Surface using eglManager.
 *
 * Relies on one single-thread scheduler, the returned futures and state changes to
 * synchronize {@link VideoFrameTransformer#renderNextSample}.
 *
 * In case of error, it calls {@link VideoFrameTransformer#errorCallback}
 */
final class VideoFrameTransformer implements SurfaceTexture.OnFrameAvailableListener, Releasable, Experimental {
    @Override public Experiments.Experiment getDescription() { return Experiments.Experiment.ANDROID_GPU; }
    private static final String TAG = "VideoFrameTransformer";

    private Surface inputSurface = null; //Input surface returned by <code>transformer.createInputSurface()</code> used by decoder, initialized in <code>init</code>.
    private EGLManager.IVSSurface outputRenderSurface = null; //Output surface into which textureExternal is rendered, provided by upstream by setOutputSurface.
    private EGLSurface offscreenSurface = null; //Offscreen surface for loading, unloading and rendering textures externally.
    private EGLManager eglManager; //Orchestrates all GL calls to the proper threads and surfaces.
    private HardwareInfo info;
    private ExecutorService renderExecutor; ///< Executor on which we schedule GL calls.
    private Handler renderHandler; ///< Handler for scheduling onFrameAvailable calls.

    private GLManager.Texture textureExternal; ///< Texture on which the decoder puts its image, initialized in <code>init</code>.
    private SurfaceTexture surfaceTexture; ///< surfaceTexture wrapping the external texture, initialized in <code>init</code>.
    private GLManager.Shader textureExternalShader;///< Shader program for converting textureExternal into an image on the outputRenderSurface.

    private Future<DecodedImageBuffer> sampleInFlight = null; ///< The sample currently being rendered.
    private final LinkedList<DecodedImageBuffer> samplesToBeRendered = new LinkedList<>();

    private final Consumer<RuntimeException> errorCallback;
    private final Consumer<Object> analyticsCallback;
    /**
     * Counts rendered frames since the last status analytics event.
     */
    private long FrameIndex=0;
    private static final long FrameAnalyticsInterval = 30*60; ///< Number of rendered frames between status analytics events.
    private final AtomicBoolean paused = new AtomicBoolean(); ///< TRUE if the transformer is paused.
    private final AtomicBoolean wantsFrame = new AtomicBoolean(); ///< TRUE when the surfaceTexture can handle more frames.
    private long presentationTimestampPlug = -1L; ///< Timestamp to which playback is currently plugged: renderNextSample will not render any frame later than this frame, and flush any frame earlier. Usually corresponds to either the currentPlayhead, or the desiredTime of a seek.

    private final Performance.Monitor performanceMonitor;

    VideoFrameTransformer(Consumer<RuntimeException> errorCallback, Consumer<Object> analyticsCallback) {
        this.errorCallback = errorCallback;
        this.analyticsCallback = analyticsCallback;
        this.performanceMonitor = new Performance.Monitor();
        // Starts paused and not wanting frames. Only play() with an output surface set enables
        // both.
        paused.set( true );
        wantsFrame.set( false );
    }

    /**
     * Builds the render handler thread, the single-thread GL executor, the offscreen EGL surface
     * and the external-texture shader. Returns false after reporting through errorCallback if
     * either EGL step fails. The input surface is created only on success.
     */
    boolean init(@NonNull EGLManager eglManager, @NonNull HardwareInfo info) {
        boolean isSetup;
        try (Performance.Trackable ignored = performanceMonitor.time("init")) {
            // onFrameAvailable and submitted samples run on this thread; GL work goes to
            // renderExecutor.
            HandlerThread renderThreadOrchestrator = new HandlerThread("RenderOrchestrator", Process.THREAD_PRIORITY_DISPLAY);
            renderThreadOrchestrator.start();
            renderHandler = new Handler(renderThreadOrchestrator.getLooper());

            this.eglManager = eglManager;
            this.info = info;
            // With a single thread, GL tasks run in submission order. flush() relies on that when
            // it waits on a latch.
            this.renderExecutor = Executors.newSingleThreadExecutor(runnable -> {
                final Thread t = new Thread(runnable);
                t.setName("RenderExecutor");
                t.setPriority(Thread.MAX_PRIORITY);
                return t;
            });

            isSetup = eglManager.createEGLOffscreenSurface().fold(eglException -> {
                errorCallback.accept(eglException);
                return false;
            }, eglSurface -> {
                offscreenSurface = eglSurface;
                return eglManager.currentCall(() -> GLManager.createShader(GLES11Ext.GL_TEXTURE_EXTERNAL_OES), offscreenSurface)
                    .fold(glException -> {
                        errorCallback.accept(glException);
                        return false;
                    }, shader -> {
                        textureExternalShader = shader;
                        return true;
                    });
            });
        }

        if (isSetup) {
            // If the texture cannot be created, errorCallback is called and this stays null.
            inputSurface = createInputSurface();
            if (analyticsCallback != null) {
                analyticsCallback.accept(GPUAnalyticsEvent.createInitEvent(info, performanceMonitor.getSnapshot("init")));
            }
        }

        return isSetup;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    private Surface createInputSurface() {
        try (Performance.Trackable ignored = performanceMonitor.time("createInputSurface")) {
            return eglManager.currentCall(() -> GLManager.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES), offscreenSurface).fold(glException -> {
                errorCallback.accept(glException);
                return null;
            }, texture -> {
                textureExternal = texture;
                // Frame-available callbacks arrive on renderHandler's thread.
                surfaceTexture = new SurfaceTexture(texture.id);
                surfaceTexture.setOnFrameAvailableListener(this, renderHandler);
                return new Surface(surfaceTexture);
            });
        }
    }

    /**
     * Sets the surface on which frames should be rendered.
     * @param outputSurface the {@link Surface} on which to render frames
     * @return true if successful, false if unsuccessful
     */
    boolean setOutputSurface(final Surface outputSurface) {
        // The previous output surface is always released first. A null surface then leaves the
        // transformer paused with no output.
        if (outputRenderSurface != null) {
            outputRenderSurface.release();
            outputRenderSurface = null;
        }

        if (outputSurface == null) {
            pause();
            return true;
        }

        return eglManager.createIVSSurface(outputSurface).fold(
            eglException -> {
                Log.e(TAG, "createIVSSurface Exception " + eglException);
                errorCallback.accept(eglException);
                return false;
            },
            ivsSurface -> {
                // Assigned before play(), which unpauses only when an output surface exists.
                outputRenderSurface = ivsSurface;
                play();
                return true;
            });
    }

    void submitVideoSample(DecodedImageBuffer sample) {
        // Posting keeps samples in arrival order with the frame-available callbacks on the same
        // handler thread.
        renderHandler.post(()->renderNextSample(sample));
    }

    /**
     * Draws the external texture onto the output surface, sets its presentation timestamp and
     * swaps buffers unless paused, then tries to render the next queued sample.
     *
     * May be called from any thread.
     */
    void onFrameRendered(final int textureId, final int textureTarget, final long presentationTimeStamp) {
        // While paused, the frame is neither drawn nor counted, and wantsFrame is left as it is.
        if (paused.get()) {
            return;
        }

        wantsFrame.set(true); // The current texture is considered consumed; the next sample may be rendered.

        eglManager.currentCall(() -> {
            try (Performance.Trackable ignored = performanceMonitor.time("render")) {
                final int width = outputRenderSurface.width();
                final int height = outputRenderSurface.height();

                GLES20.glViewport(0, 0, width, height);
                final GLException drawException;
                if (null != (drawException = textureExternalShader.draw(textureExternal))) {
                    Log.e(TAG, "Exception " + drawException);
                    errorCallback.accept(drawException);
                }

                if (outputRenderSurface != null) {
                    // The EGL presentation timestamp is in nanoseconds.
                    outputRenderSurface.setPresentationTimestamp(presentationTimeStamp * 1000L);
                    // paused is checked again because pause() may arrive from another thread while
                    // drawing.
                    if (!paused.get() && !outputRenderSurface.swapBuffers()) {
                        errorCallback.accept(new EGLException("EGLSwapBuffers fail", 0));
                    }
                }
            }
        }, outputRenderSurface.eglSurface);

        FrameIndex++;
        // 1800 frames, about 30 s at 60 fps. The timers are reset after each event so every event
        // covers one interval.
        if( FrameIndex >= FrameAnalyticsInterval ) {
            if (analyticsCallback != null) {
                analyticsCallback.accept(GPUAnalyticsEvent.createStatusEvent(info, performanceMonitor.getSnapshot("capture"), performanceMonitor.getSnapshot("transform"), performanceMonitor.getSnapshot("render")));
            }
            FrameIndex = 0;
            performanceMonitor.reset("capture");
            performanceMonitor.reset("transform");
            performanceMonitor.reset("render");
        }

        // Try again – if we have more samples available, always send the next one along.
        renderNextSample(null);
    }

    synchronized void pause() {
        paused.set(true);
    }

    synchronized void play() {
        // compareAndSet grants a frame only on the paused-to-playing transition, so repeated
        // play() calls do not reset wantsFrame.
        if( (outputRenderSurface != null) && paused.compareAndSet(true, false) ) {
            wantsFrame.set(true);
        }
    }

    /**
     * Span between the oldest and newest queued timestamps, e.g. 1_000_000 and 1_500_000 give
     * 500_000 us. One queued sample gives 0.
     */
    synchronized long bufferDurationUs() {
        if (samplesToBeRendered.isEmpty()) {
            return 0L;
        } else {
            return samplesToBeRendered.getLast().info.presentationTimeUs - samplesToBeRendered.getFirst().info.presentationTimeUs;
        }
    }

    /**
     * Drops every queued sample and blocks until the in-flight render and all executor tasks
     * finish. Calling this on the render executor thread would wait on itself.
     */
    void flush() {
        // Long.MAX_VALUE releases every queued sample.
        removeUpTo(Long.MAX_VALUE);
        // Set before waiting, so the first sample after the flush can render right away.
        wantsFrame.set(true);

        if( ( sampleInFlight != null ) && !sampleInFlight.isCancelled() && !sampleInFlight.isDone() ) {
            // Wait for the frame in flight to finish rendering.
            try {
                //noinspection ResultOfMethodCallIgnored
                sampleInFlight.get();
            } catch (Exception ignore) {}
            // Cleared only after waiting. A future that has already finished is cleared later by
            // renderNextSample.
            sampleInFlight = null;
        }

        // Wait for every task already queued on the render executor.
        final CountDownLatch latch = new CountDownLatch(1);
        // Single thread, so the latch counts down only after every task submitted before it.
        renderExecutor.submit(latch::countDown);
        try  {
            latch.await();
        } catch (InterruptedException ignore) {}
    }

    synchronized void removeUpTo(final long timestampUs) {
        // A non-positive timestamp, including the unset plug of -1, removes nothing and skips the
        // texture update.
        if( timestampUs <= 0 ) return;

        for (int i = 0; i < samplesToBeRendered.size(); ) {
            // Only samples strictly earlier than timestampUs go; a sample at exactly timestampUs
            // stays. Each dropped sample is released.
            if (samplesToBeRendered.get(i).info.presentationTimeUs < timestampUs) {
                samplesToBeRendered.get(i).release();
                samplesToBeRendered.remove(i);
            } else i++;
        }

        // Consuming the pending image frees the SurfaceTexture queue so the decoder can produce
        // more.
        renderExecutor.submit(()-> { //We don't care when we update the texture, but better to get rid of it as soon as possible
            eglManager.currentCall(() -> surfaceTexture.updateTexImage(), offscreenSurface);
        });
    }

    synchronized void setPresentationTimestampPlug(final long timestampUs) { presentationTimestampPlug = timestampUs; }

    // Callback issued by the system as soon as a frame is available to be consumed by any consumer of this surface.
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        // Evaluated on the handler thread before submitting. With nothing queued or in flight, the
        // frame is drawn in the same task; otherwise drawing is queued behind the tasks already
        // pending.
        final boolean invokeRenderImmediately = samplesToBeRendered.isEmpty() && (sampleInFlight == null);
        try {
            renderExecutor.submit(()->{
                eglManager.currentCall(() -> {
                    try (Performance.Trackable ignored1 = performanceMonitor.time("capture")) {
                        // updateTexImage needs the GL context current, hence currentCall.
                        surfaceTexture.updateTexImage();
                        surfaceTexture.getTransformMatrix(textureExternal.transform);
                        textureExternal.setPresentationTimestamp(surfaceTexture.getTimestamp());
                    }
                }, outputRenderSurface.eglSurface);

                if (invokeRenderImmediately) {
                    onFrameRendered(textureExternal.id, textureExternal.targetType, textureExternal.presentationTimestamp);
                } else {
                    renderExecutor.submit(() -> {
                        onFrameRendered(textureExternal.id, textureExternal.targetType, textureExternal.presentationTimestamp);
                    });
                }
            });
        } catch( final RejectedExecutionException e ) {Log.e(TAG, "Exception " + e); }
        // Lets a finished in-flight sample be cleared, or the next queued one be submitted.
        renderNextSample(null);
    }

    /**
     * Queues the given sample, if any. While paused, drops queued samples older than the
     * presentation timestamp plug. Otherwise, when a frame is wanted, submits the oldest queued
     * sample not later than the plug for rendering on the render executor, and releases it afterwards.
     */
    synchronized void renderNextSample(@Nullable DecodedImageBuffer next) {
        if( next != null ) {
            if( next.info.isEndOfStream ) {
                Log.d(TAG, "renderNextSample has EOS");
            }
            samplesToBeRendered.add(next);
        }
        // While paused, samples earlier than the plug are dropped. With no plug (-1), nothing is
        // dropped.
        if (paused.get()) {
            removeUpTo( presentationTimestampPlug );
        } else if( ! samplesToBeRendered.isEmpty()
                && (presentationTimestampPlug < 0 || Objects.requireNonNull(samplesToBeRendered.peek()).info.presentationTimeUs <= presentationTimestampPlug )
                && wantsFrame.compareAndSet(true, false) )
        {
            // The queue is in arrival order, not sorted, so only its head is compared with the
            // plug. A plug below 0 means no limit. compareAndSet claims the single frame slot, so
            // only one sample is in flight.
            final DecodedImageBuffer sample = samplesToBeRendered.remove();
            if( sample.info.isEndOfStream ) {
                Log.d(TAG, "renderNextSample about to render EOS");
            }

            final Callable<DecodedImageBuffer> renderTask = () -> {
                eglManager.currentCall(() -> {
                    try {
                        // A sample that was not shown produces no new texture, so no
                        // onFrameRendered will follow. wantsFrame is set again here instead.
                        if( ! sample.render() ) {
                            wantsFrame.set( true );
                        }
                    } catch( final Exception e ) {
                        wantsFrame.set( true );
                        Log.e(TAG, "Sample.render failed: "+e);
                    }
                }, outputRenderSurface.eglSurface);
                // Released after the attempt, whether or not the frame was shown.
                sample.release();
                return sample;
            };

            // flush() waits on this future.
            sampleInFlight = renderExecutor.submit(renderTask);
        } else if( (sampleInFlight != null) && (sampleInFlight.isDone() || sampleInFlight.isCancelled()) ) {
            // The new image is ready, we can pull another sample.
            sampleInFlight = null;
            // The finished render's image was handled, so one more sample may be submitted.
            wantsFrame.set( true );
        }
    }

    @Override
    public void release() {
        // Flushing first releases queued samples and drains pending tasks before shutdown.
        flush();

        wantsFrame.set( false );
        renderExecutor.shutdown();
        // Waits at most 5 s; release continues whether or not the executor has terminated.
        try {
            //noinspection ResultOfMethodCallIgnored
            renderExecutor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            errorCallback.accept( new RuntimeException(e.getMessage()) );
        }

        // GL objects are freed with the offscreen surface current, after the executor has stopped.
        eglManager.currentCall(() -> {
            samplesToBeRendered.clear();
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }

            if (textureExternal != null) {
                textureExternal.release();
            }

            if (textureExternalShader != null) {
                textureExternalShader.release();
            }

            if (outputRenderSurface != null) {
                // Swap once more before the output surface is released.
                outputRenderSurface.swapBuffers();
            }
        }, offscreenSurface);

        // The output surface is released only after the final swap that used it.
        if(outputRenderSurface != null) {
            outputRenderSurface.release();
        }

        // The offscreen surface goes last because the GL deletes above ran on it.
        eglManager.releaseSurface(offscreenSurface);
        (renderHandler.getLooper()).quitSafely();
    }
}

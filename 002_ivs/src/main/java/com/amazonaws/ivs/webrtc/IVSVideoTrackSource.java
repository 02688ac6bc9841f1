/*
 * Builds WebRTC VideoFrames from OES textures filled by a SurfaceTexture, using a dedicated
 * handler thread that owns its own EGL context. create starts that thread and runs the constructor
 * on it, so the EGL context is made current there. The texture buffers that createVideoFrame
 * builds carry the same handler and YUV converter. getSurfaceTextureRotation and createVideoFrame
 * both read the SurfaceTexture's current transform.
 */
package com.amazonaws.ivs.webrtc;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Callable;

class IVSVideoTrackSource {
    private final Handler handler;
    private final YuvConverter yuvConverter;
    private final EglBase eglBase;

    // No-op monitor passed to the texture buffers created here.
    private final TextureBufferImpl.RefCountMonitor textureRefCountMonitor = new TextureBufferImpl.RefCountMonitor() {
        @Override
        public void onRetain(TextureBufferImpl textureBuffer) {

        }

        @Override
        public void onRelease(TextureBufferImpl textureBuffer) {

        }

        @Override
        public void onDestroy(TextureBufferImpl textureBuffer) {

        }
    };

    /**
     * Runs on the handler's thread, as create arranges, because makeCurrent binds the EGL context
     * to the calling thread.
     */
    private IVSVideoTrackSource(EglBase.Context sharedContext, int[] configAttribs, Handler handler) {
        this.handler = handler;
        yuvConverter = new YuvConverter();
        this.eglBase = EglBase.create(sharedContext, configAttribs);

        try {
            // If EGL setup fails, roll back our state and rethrow to signal
            // that the initialization failed.
            this.eglBase.createDummyPbufferSurface();
            this.eglBase.makeCurrent();
        } catch (RuntimeException e) {
            // The rollback releases EGL and quits the thread's looper, so a failed construction
            // leaves no running handler thread.
            this.eglBase.release();
            handler.getLooper().quit();
            throw e;
        }
    }

    private void release() {
        // Runs at the front of the handler's queue, and blocks until EGL is released and the
        // looper has quit.
        ThreadUtils.invokeAtFrontUninterruptibly(handler, () -> {
            eglBase.release();
            handler.getLooper().quit();
        });
    }

    public static IVSVideoTrackSource create(EglBase.Context sharedContext, int[] configAttribs) {
        HandlerThread thread = new HandlerThread("IVSVideoTrackSourceThread");
        thread.start();

        Handler handler = new Handler(thread.getLooper());

        return ThreadUtils.invokeAtFrontUninterruptibly(handler, new Callable<IVSVideoTrackSource>() {
            @Override
            public IVSVideoTrackSource call() {
                return new IVSVideoTrackSource(sharedContext, configAttribs, handler);
            }
        });
    }

    public int getSurfaceTextureRotation(SurfaceTexture surfaceTexture) {
        final float[] transformMatrix = new float[16];
        surfaceTexture.getTransformMatrix(transformMatrix);

        // Takes the angle from two entries of the column-major 4x4 matrix. For example, m[0]=0 and
        // m[4]=1 give atan2(1, 0) = π/2, which is 90 degrees; the identity matrix gives 0.
        double radians = Math.atan2(transformMatrix[4], transformMatrix[0]);
        // Rounds to whole degrees; the second Math.round turns the float into an int.
        float degrees = Math.round(radians * (180 / Math.PI));
        return Math.round(degrees);
    }

    public VideoFrame createVideoFrame(int width, int height, int textureId, int rotation, SurfaceTexture surfaceTexture, boolean shouldMirror) {
        final float[] transformMatrix = new float[16];
        surfaceTexture.getTransformMatrix(transformMatrix);
        Matrix mtx = RendererCommon.convertMatrixToAndroidGraphicsMatrix(transformMatrix);
        // preConcat applies the mirror to coordinates before the SurfaceTexture transform. Aspect
        // ratios of 1.0 add no scaling.
        if (shouldMirror) {
            // Mirror the x-axis.
            Matrix mirror = RendererCommon.convertMatrixToAndroidGraphicsMatrix(
                    RendererCommon.getLayoutMatrix(
                            true,
                            1.0f,
                            1.0f));
            mtx.preConcat(mirror);
        }

        // Nanosecond timestamp of the image most recently latched by updateTexImage.
        long timestampNs = surfaceTexture.getTimestamp();
        // The buffer gets this source's handler and YUV converter, so work it later does on the
        // texture uses this thread.
        TextureBufferImpl impl = new TextureBufferImpl(width,
                height,
                VideoFrame.TextureBuffer.Type.OES,
                textureId,
                mtx,
                handler,
                yuvConverter,
                textureRefCountMonitor);
        return new VideoFrame(impl, rotation, timestampNs);
    }

    /**
     * Hands crop and scale adaptation to VideoProcessor.
     */
    public VideoFrame adaptFrame(VideoFrame frame, VideoProcessor.FrameAdaptationParameters parameters) {
        return VideoProcessor.applyFrameAdaptationParameters(frame, parameters);
    }
}

/*
 * Wraps an EGL context supplied by the caller as the shared root for WebRTC's EGL objects, and
 * creates video encoder and decoder factories bound to that root. The constructor reads attributes
 * from the caller's EGL display and config, builds the root EglBase from them, and initialises
 * WebRTC's application context, which the factories and the static frame helpers then rely on.
 * release frees the root EglBase. Two static helpers read the texture id and the transform of
 * texture-backed frames.
 */
package com.amazonaws.ivs.webrtc;

import android.content.Context;
import android.graphics.Matrix;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.os.Build;

/**
 * Allows the user to use some internal WebRTC components and access the EglContext.
 */
class IVSPeerConnectionPlatform {
    private final EglBase rootEglBase;
    private final int[] mEglConfigAttrs;

    public IVSPeerConnectionPlatform(Context appContext, android.opengl.EGLContext glContext, android.opengl.EGLConfig glConfig, android.opengl.EGLDisplay glDisplay) {
        EglBase14Impl.Context sharedContext = new EglBase14Impl.Context(glContext);
        // The attributes are computed first because EglBase.create needs them. They are also kept
        // for getEglConfigAttrs.
        mEglConfigAttrs = makeEglConfigAttributes(glDisplay, glConfig);
        rootEglBase = EglBase.create(sharedContext, mEglConfigAttrs);
        ContextUtils.initialize(appContext);
    }

    public void release() {
        rootEglBase.release();
    }

    public long getNativeEglContext() {
        return rootEglBase.getEglBaseContext().getNativeEglContext();
    }

    public EglBase.Context getEglBaseContext() {
        return rootEglBase.getEglBaseContext();
    }

    /**
     * The predicate returns false to exclude an encoder. The AVC encoder named here is excluded
     * only on the two listed device models; the other exclusion goes by name prefix on every
     * device.
     */
    public VideoEncoderFactory createVideoEncoderFactory() {
        return new IVSVideoEncoderFactory(rootEglBase.getEglBaseContext(),
                false, false, info -> {
                    String encoderName = info.getName();

                    // The Qualcomm AVC encoder is excluded on these devices.
                    if (encoderName.equals("OMX.qcom.video.encoder.avc") &&
                            ((Build.MANUFACTURER.equals("Sony") && Build.MODEL.equals("SO-02K")) ||
                            (Build.MANUFACTURER.equals("Google") && Build.MODEL.equals("Pixel 2 XL")))) {
                        return false;
                    }

                    // HiSilicon encoders are excluded.
                    return !encoderName.startsWith("OMX.hisi.");
                });
    }

    /**
     * Returns the stored array itself, so any change a caller makes to it is seen by later
     * callers.
     */
    public int[] getEglConfigAttrs() {
        return mEglConfigAttrs;
    }

    public VideoDecoderFactory createVideoDecoderFactory() {
        // HiSilicon decoders are excluded.
        return new IVSVideoDecoderFactory(rootEglBase.getEglBaseContext(),
                info -> !info.getName().startsWith("OMX.hisi."));
    }

    /**
     * Returns the texture id of a texture-backed video frame.
     * @param frame The video frame; its buffer must be a texture buffer
     */
    public static int getTextureId(VideoFrame frame) {
        // Throws IllegalStateException for any buffer that is not a texture buffer, such as an
        // I420 buffer.
        VideoFrame.Buffer buffer = frame.getBuffer();
        if (!(buffer instanceof VideoFrame.TextureBuffer)) {
            throw new IllegalStateException("video frame is not texture frame");
        }

        VideoFrame.TextureBuffer textureBuffer = (VideoFrame.TextureBuffer) buffer;
        return textureBuffer.getTextureId();
    }

    public static Matrix getTransformMatrix(VideoFrame frame) {
        VideoFrame.Buffer buffer = frame.getBuffer();
        if (!(buffer instanceof VideoFrame.TextureBuffer)) {
            throw new IllegalStateException("video frame is not texture frame");
        }

        VideoFrame.TextureBuffer textureBuffer = (VideoFrame.TextureBuffer) buffer;
        return textureBuffer.getTransformMatrix();
    }

    private int[] makeEglConfigAttributes(EGLDisplay display, EGLConfig config) {
        // Each query writes into a one-element array. If a query fails, the value stays 0, which
        // gives no alpha bits and, below, the ES 1 bit.
        int[] alpha_size = new int[] {0};
        EGL14.eglGetConfigAttrib(display, config, EGL14.EGL_ALPHA_SIZE, alpha_size, 0);
        int[] renderable_type = new int[] {0};
        EGL14.eglGetConfigAttrib(display, config, EGL14.EGL_RENDERABLE_TYPE, renderable_type, 0);
        // Reduces the config's renderable bitmask to its highest ES bit. For example, a mask of
        // 0x44 (the ES2 and ES3 bits) becomes 0x40.
        if (renderable_type[0] >= 0x40) { // EGL_OPENGL_ES3_BIT_KHR
            renderable_type[0] = 0x40; // EGL_OPENGL_ES3_BIT_KHR
        } else if (renderable_type[0] >= EGL14.EGL_OPENGL_ES2_BIT) {
            renderable_type[0] = EGL14.EGL_OPENGL_ES2_BIT;
        } else {
            renderable_type[0] = EGL14.EGL_OPENGL_ES_BIT;
        }
        // Key/value pairs ending in EGL_NONE: 8-bit red, green and blue, the source config's alpha
        // size, window and pbuffer surfaces, the reduced renderable type, and recordable set to 1.
        return new int[] {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, alpha_size[0],
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_RENDERABLE_TYPE, renderable_type[0],
            0x3142, 1, // EGL_RECORDABLE_ANDROID
            EGL14.EGL_NONE
        };
    }
}

/*
 * Builds a root EglBase that shares the caller's EGL context, configured with attributes derived
 * from the caller's EGLConfig. It hands that base's context to the video encoder and decoder
 * factories it creates. Construction also initializes ContextUtils with the app context, and
 * release frees the root EglBase. The static helpers read a texture id or transform matrix from a
 * frame, and throw IllegalStateException for any frame whose buffer is not a texture buffer.
 */
package com.amazonaws.ivs.webrtc;

import android.content.Context;
import android.graphics.Matrix;
import android.media.MediaCodecInfo;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;

class IVSPeerConnectionPlatform {
    public IVSPeerConnectionPlatform(Context appContext, EGLContext eglContext, EGLConfig eglConfig, EGLDisplay eglDisplay) {
        EglBase14Impl.Context sharedContext = new EglBase14Impl.Context(eglContext);
        // The attributes are computed before EglBase.create because they select its config.
        mEglConfigAttrs = makeEglConfigAttributes(eglDisplay, eglConfig);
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

    public VideoEncoderFactory createVideoEncoderFactory() {
        // The filter drops every codec whose name starts with the given prefix, so those codecs
        // are never offered.
        return new IVSVideoEncoderFactory(rootEglBase.getEglBaseContext(), false /* enableIntelVp8Encoder */, false /* enableH264HighProfile */, (MediaCodecInfo info) -> !info.getName().startsWith("OMX.hisi"));
    }

    public int[] getEglConfigAttrs() {
        return mEglConfigAttrs;
    }

    public VideoDecoderFactory createVideoDecoderFactory() {
        return new IVSVideoDecoderFactory(rootEglBase.getEglBaseContext());
    }

    public static int getTextureId(VideoFrame videoFrame) {
        boolean isVideoFrameValid = videoFrame.getBuffer() instanceof VideoFrame.TextureBuffer;
        if (!isVideoFrameValid) {
            throw new IllegalStateException("video frame is not texture frame");
        }
        VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer)videoFrame.getBuffer();
        return buffer.getTextureId();
    }

    public static Matrix getTransformMatrix(VideoFrame videoFrame) {
        boolean isVideoFrameValid = videoFrame.getBuffer() instanceof VideoFrame.TextureBuffer;
        if (!isVideoFrameValid) {
            throw new IllegalStateException("video frame is not texture frame");
        }
        VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer)videoFrame.getBuffer();
        return buffer.getTransformMatrix();
    }

    private final EglBase rootEglBase;
    private final int[] mEglConfigAttrs;

    private int[] makeEglConfigAttributes(EGLDisplay eglDisplay, EGLConfig eglConfig) {
        int[] eglAttrAlphaSize = { 0 };
        // Alpha size is copied from the given config so the new config matches it; the value stays
        // 0 if the query does not write it.
        EGL14.eglGetConfigAttrib(eglDisplay, eglConfig, EGL14.EGL_ALPHA_SIZE, eglAttrAlphaSize, 0);

        int[] eglAttrRenderableType = { 0 };
        EGL14.eglGetConfigAttrib(eglDisplay, eglConfig, EGL14.EGL_RENDERABLE_TYPE, eglAttrRenderableType, 0);
        // Renderable type is a bitmask compared numerically, and only the highest API bit is kept:
        // a config reporting ES2 and ES3 (0x44) becomes ES3 alone (0x40), and one reporting 0x4
        // becomes ES2.
        if (eglAttrRenderableType[0] >= EGLExt.EGL_OPENGL_ES3_BIT_KHR) {
            eglAttrRenderableType[0] = EGLExt.EGL_OPENGL_ES3_BIT_KHR;
        } else if (eglAttrRenderableType[0] >= EGL14.EGL_OPENGL_ES2_BIT) {
            eglAttrRenderableType[0] = EGL14.EGL_OPENGL_ES2_BIT;
        } else {
            eglAttrRenderableType[0] = EGL14.EGL_OPENGL_ES_BIT;
        }

        // Requests 8-bit red, green and blue, the source config's alpha size, window and pbuffer
        // surfaces, and a recordable surface; EGL_NONE ends the list.
        int[] eglConfigHighestRevision = {
            EGL14.EGL_RED_SIZE,
            8,
            EGL14.EGL_GREEN_SIZE,
            8,
            EGL14.EGL_BLUE_SIZE,
            8,
            EGL14.EGL_ALPHA_SIZE,
            eglAttrAlphaSize[0],
            EGL14.EGL_SURFACE_TYPE,
            EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_RENDERABLE_TYPE,
            eglAttrRenderableType[0],
            EGLExt.EGL_RECORDABLE_ANDROID,
            1,
            EGL14.EGL_NONE,
        };

        return eglConfigHighestRevision;
    }
}

/*
 * Sets up EGL in create: it initialises the default display, chooses one RGBA 8888 GLES 2 config
 * usable for both window and pbuffer surfaces, and creates the context. Each failed step returns a
 * Result error naming the step and carrying eglGetError. Every later surface is made with that
 * same config, so the single context can be bound to any of them. GL work goes through
 * currentCall, which binds and then unbinds under the instance lock. IVSSurface wraps a window
 * surface for size queries, timestamps and presenting. release destroys the context and terminates
 * the display.
 */
package com.amazonaws.ivs.player;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import com.amazonaws.ivs.broadcast.Result;

import java.util.function.Supplier;

/**
 * Owns an EGL display with one GLES 2 context, and the surfaces made on it. GL work runs through
 * currentCall, which makes the context current on the given surface for the length of the call.
 */
class EGLManager implements Releasable {
    private final EGLDisplay display;
    private final EGLConfig config;
    private final EGLContext context;

    private EGLManager(EGLDisplay display, EGLConfig config, EGLContext context) {
        this.display = display;
        this.config = config;
        this.context = context;
    }

    static Result<EGLException, EGLManager> create() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version into version[0] and the minor into version[1].
        if (EGL14.EGL_NO_DISPLAY.equals(display) || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            return error("eglInitialize");
        }
        int[] attributes = {
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one matching config. A successful call with count 0 means none matched.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            return error("eglChooseConfig");
        }
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // The context shares no objects with another context.
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        if (EGL14.EGL_NO_CONTEXT.equals(context)) {
            return error("eglCreateContext");
        }
        return Result.value(new EGLManager(display, configs[0], context));
    }

    /**
     * A 1x1 pbuffer surface, for GL work that draws nowhere.
     */
    Result<EGLException, EGLSurface> createEGLOffscreenSurface() {
        int[] attributes = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        return checkSurface(EGL14.eglCreatePbufferSurface(display, config, attributes, 0), "eglCreatePbufferSurface");
    }

    Result<EGLException, IVSSurface> createIVSSurface(Surface surface) {
        int[] attributes = {EGL14.EGL_NONE};
        return checkSurface(EGL14.eglCreateWindowSurface(display, config, surface, attributes, 0), "eglCreateWindowSurface")
            .flatMap(eglSurface -> Result.value(new IVSSurface(eglSurface)));
    }

    void currentCall(Runnable call, EGLSurface surface) {
        // Adapts the Runnable to a Supplier so both forms go through the one synchronized method.
        // The TRUE result is discarded.
        currentCall(() -> {
            call.run();
            return Boolean.TRUE;
        }, surface);
    }

    /**
     * Calls are serialized, since the context can be current on one thread only.
     */
    synchronized <T> T currentCall(Supplier<T> call, EGLSurface surface) {
        EGL14.eglMakeCurrent(display, surface, surface, context);
        try {
            return call.get();
        } finally {
            // Runs in finally, so the context is unbound even when the call throws and can then be
            // bound on another thread.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        }
    }

    /**
     * Needs the context current: call it inside currentCall.
     */
    String getString(int name) {
        return GLES20.glGetString(name);
    }

    void releaseSurface(EGLSurface surface) {
        EGL14.eglDestroySurface(display, surface);
    }

    @Override
    public void release() {
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
    }

    private static <V> Result<EGLException, V> error(String call) {
        // eglGetError is read right after the failed call, so it holds that call's code. The
        // message reads, for example, "eglChooseConfig failed".
        return Result.error(new EGLException(call + " failed", EGL14.eglGetError()));
    }

    private static Result<EGLException, EGLSurface> checkSurface(EGLSurface surface, String call) {
        // Both null and EGL_NO_SURFACE count as a failed creation.
        return surface == null || EGL14.EGL_NO_SURFACE.equals(surface) ? error(call) : Result.value(surface);
    }

    /**
     * A window surface that frames are drawn to and presented on.
     */
    class IVSSurface implements Releasable {
        final EGLSurface eglSurface;

        IVSSurface(EGLSurface eglSurface) {
            this.eglSurface = eglSurface;
        }

        int width() {
            return query(EGL14.EGL_WIDTH);
        }

        int height() {
            return query(EGL14.EGL_HEIGHT);
        }

        void setPresentationTimestamp(long timestampNs) {
            // Sets the time, in nanoseconds, used for the frame presented by the next swap of this
            // surface.
            EGLExt.eglPresentationTimeANDROID(display, eglSurface, timestampNs);
        }

        /**
         * Returns false when EGL fails to present the frame.
         */
        boolean swapBuffers() {
            return EGL14.eglSwapBuffers(display, eglSurface);
        }

        @Override
        public void release() {
            // Goes through the outer manager, so the surface is destroyed on the display it was
            // made on.
            releaseSurface(eglSurface);
        }

        private int query(int attribute) {
            int[] value = new int[1];
            // Queried on each call, so the size follows the window rather than a cached value.
            EGL14.eglQuerySurface(display, eglSurface, attribute, value, 0);
            return value[0];
        }
    }
}

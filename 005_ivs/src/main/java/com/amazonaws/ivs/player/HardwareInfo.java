/*
 * Reports GPU vendor, renderer, GL version and extensions, plus total RAM and CPU core count. It
 * owns one offscreen EGL surface made in create and passes it to EGLManager.currentCall for each
 * GL string query. release hands the surface back to the manager and leaves EGL_NO_SURFACE in the
 * field.
 */
package com.amazonaws.ivs.player;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.amazonaws.ivs.broadcast.Result;

import java.util.Arrays;

class HardwareInfo implements Releasable {
    String getGPUVendor() {
        return eglManager.currentCall(() -> eglManager.getString(GLES20.GL_VENDOR), surface);
    }

    String getGlVersion() {
        return eglManager.currentCall(() -> eglManager.getString(GLES20.GL_VERSION), surface);
    }

    String getGPURenderer() {
        return eglManager.currentCall(() -> eglManager.getString(GLES20.GL_RENDERER), surface);
    }

    /**
     * An empty extension string gives an empty array rather than one blank entry. Otherwise the
     * space-separated names are sorted, so their order does not depend on the driver.
     */
    String[] getGPUExtensions() {
        String extensions = eglManager.currentCall(() -> eglManager.getString(GLES20.GL_EXTENSIONS), surface);
        if (!extensions.isEmpty()) {
            String[] ext = extensions.split(" ");
            Arrays.sort(ext);
            return ext;
        } else {
            return new String[0];
        }
    }

    long getTotalMemory() {
        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(mi);
        return mi.totalMem;
    }

    /**
     * Counts the processors available to the JVM at the time of the call.
     */
    long getTotalCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Fails with the EGL error if the offscreen surface cannot be made; otherwise the new
     * HardwareInfo owns that surface until release.
     */
    static Result<EGLException, HardwareInfo> create(Context context, EGLManager eglManager) {
        return eglManager.createEGLOffscreenSurface()
                .flatMap(surface -> Result.value(new HardwareInfo(context, eglManager, surface)));
    }

    private HardwareInfo(Context context, EGLManager eglManager, EGLSurface surface) {
        // Checked only when assertions are enabled; it expects the application context, which this
        // object keeps for its whole lifetime.
        assert (context == context.getApplicationContext());
        this.context = context;
        this.eglManager = eglManager;
        this.surface = surface;
    }

    @Override
    public void release() {
        eglManager.releaseSurface(surface);
        surface = EGL14.EGL_NO_SURFACE;
    }

    private final Context context;
    EGLSurface surface;
    EGLManager eglManager;
}

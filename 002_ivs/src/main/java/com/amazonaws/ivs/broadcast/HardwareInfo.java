/*
 * Reports GPU vendor, GL version, renderer and extension strings by running glGetString through
 * eglManager.currentCall against an offscreen EGL surface this object holds, plus total RAM and
 * CPU core count from Android. create obtains the surface first, and release hands it back to the
 * same EGLManager.
 */
package com.amazonaws.ivs.broadcast;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.util.Arrays;

class HardwareInfo implements Releasable {
    private final Context context;
    EGLManager eglManager;
    EGLSurface surface;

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
     * The list is split on spaces and sorted, so the order is stable across calls. An empty string
     * gives an empty array rather than the single empty element that split would return.
     */
    String[] getGPUExtensions() {
        String extensions = eglManager.currentCall(() -> eglManager.getString(GLES20.GL_EXTENSIONS), surface);
        if (!extensions.isEmpty()) {
            String[] extension = extensions.split(" ");
            Arrays.sort(extension);
            return extension;
        } else {
            return new String[]{};
        }
    }

    long getTotalMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Total memory in bytes, as reported by ActivityManager.MemoryInfo.
        return mi.totalMem;
    }

    long getTotalCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * If the offscreen surface cannot be created, the EGLException passes through and no
     * HardwareInfo exists.
     */
    static Result<EGLException, HardwareInfo> create(Context context, EGLManager eglManager) {
        return eglManager.createEGLOffscreenSurface()
                .flatMap((surface) -> Result.value(new HardwareInfo(context, eglManager, surface)));
    }

    private HardwareInfo(Context context, EGLManager eglManager, EGLSurface surface) {
        this.context = context;
        this.eglManager = eglManager;
        this.surface = surface;
    }

    @Override
    public void release() {
        eglManager.releaseSurface(surface);
        // Drops the released handle so this object no longer points at the freed surface.
        surface = EGL14.EGL_NO_SURFACE;
    }
}

/*
 * Gathers facts about the host app and device once, in the constructor: package version, target,
 * minimum and compile SDK levels, SoC name, GPU renderer and the low-RAM flag. Values the running
 * OS level cannot provide keep their defaults.
 */
package com.amazonaws.ivs.broadcast;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

class HostInfoHelper {
    String packageName;
    int versionCode;
    String versionName;
    int targetSdkVersion;
    /**
     * -1 stays when the OS is below API 24 (minSdkVersion) or API 31 (compileSdkVersion).
     */
    int minSdkVersion = -1;
    int compileSdkVersion = -1;
    boolean isLowMemoryDevice;
    String soc = "";
    String gpu = "";

    HostInfoHelper(Context ctx) {
        packageName = ctx.getPackageName();

        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            versionCode = info.versionCode;
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
            versionName = "?";
        }

        ApplicationInfo applicationInfo = ctx.getApplicationInfo();

        targetSdkVersion = applicationInfo.targetSdkVersion;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            minSdkVersion = applicationInfo.minSdkVersion;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            compileSdkVersion = applicationInfo.compileSdkVersion;
            soc = Build.SOC_MANUFACTURER + "_" + Build.SOC_MODEL;
        }

        // A short-lived EGL manager and offscreen surface exist only to read the renderer string.
        // The surface is released before the manager, and if either creation fails gpu stays "".
        EGLManager.create().ifOk((eglManager) -> {
            HardwareInfo.create(ctx, eglManager)
                    .ifOk((hardwareInfo) -> {
                        this.gpu = hardwareInfo.getGPURenderer();
                        hardwareInfo.release();
                    });
            eglManager.release();
        });

        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

        isLowMemoryDevice = activityManager.isLowRamDevice();
    }
}

/*
 * Gathers host app and device details once, in the constructor: package name and version, SDK
 * levels, SoC, GPU renderer and the low-RAM flag. Fields that need a newer API level or a working
 * EGL context keep their defaults, -1 or an empty string, when these are not available.
 */
package com.amazonaws.ivs.player;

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

    int minSdkVersion = -1;
    int targetSdkVersion;
    int compileSdkVersion = -1;

    String soc = "";
    String gpu = "";

    boolean isLowMemoryDevice;

    HostInfoHelper(Context context) {
        packageName = context.getPackageName();

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
            versionName = "?";
        }

        ApplicationInfo appInfo = context.getApplicationInfo();
        targetSdkVersion = appInfo.targetSdkVersion;
        // minSdkVersion is read only from API 24, and compileSdkVersion and the SoC fields only
        // from API 31.
        if (Build.VERSION.SDK_INT >= 24) {
            minSdkVersion = appInfo.minSdkVersion;
        }
        if (Build.VERSION.SDK_INT >= 31) {
            compileSdkVersion = appInfo.compileSdkVersion;
            soc = Build.SOC_MANUFACTURER + "_" + Build.SOC_MODEL;
        }

        // A temporary EGL manager and offscreen surface exist just to read the renderer name. The
        // surface is released through the manager, so info is released before the manager. If
        // either creation fails, gpu stays empty.
        EGLManager.create().ifOk(manager -> {
            HardwareInfo.create(context, manager).ifOk(info -> {
                gpu = info.getGPURenderer();
                info.release();
            });
            manager.release();
        });

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        isLowMemoryDevice = activityManager.isLowRamDevice();
    }
}

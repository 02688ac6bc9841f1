/*
 * Bound service that hosts system capture. Binding returns a binder wrapping this instance,
 * prepare promotes it to foreground on Android O and later and stores the session, and destruction
 * removes the foreground notification.
 */
package com.amazonaws.ivs.broadcast;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class SystemCaptureService extends Service {
    public static final int SERVICE_ID = 0x1000;
    private int instanceCount;
    private Session session;

    synchronized void prepare(Session session, @Nullable Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(SERVICE_ID, notification);

        this.session = session;
    }

    Context getContext() { return super.getApplicationContext(); }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new SystemCaptureBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the notification.
        stopForeground(true);
    }
}

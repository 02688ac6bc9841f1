/*
 * Binder handed to clients of the capture service: prepare forwards to the service and getContext
 * returns the service's application context.
 */
package com.amazonaws.ivs.broadcast;

import android.app.Notification;
import android.content.Context;
import android.os.Binder;

import androidx.annotation.Nullable;

class SystemCaptureBinder extends Binder implements ISystemCaptureService {
    private final SystemCaptureService service;
    public SystemCaptureBinder(SystemCaptureService service) {
        this.service = service;
    }

    @Override
    public void prepare(Session session, @Nullable Notification notification){
        service.prepare(session, notification);
    }

    @Override
    public Context getContext() {
        return service.getApplicationContext();
    }
}

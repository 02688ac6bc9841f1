/*
 * Gives access to a capture service's Context and to prepare, which takes a Session and an
 * optional Notification.
 */
package com.amazonaws.ivs.broadcast;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.Nullable;

interface ISystemCaptureService {
    Context getContext();
    void prepare(Session session, @Nullable Notification notification);
}

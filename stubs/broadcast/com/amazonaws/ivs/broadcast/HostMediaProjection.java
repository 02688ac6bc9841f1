/*
 * Host stand-in (media projection): the grant that the system's screen-capture consent returns to
 * the app, which Robolectric has none of. The projection behind it allows video and audio and notes
 * whether it was stopped; nothing is captured.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import java.lang.reflect.Proxy;

final class HostMediaProjection {
    private final Binder binder = new Binder();
    volatile boolean stopped;

    HostMediaProjection() {
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "stop":
                            stopped = true;
                            return null;
                        case "isValid":
                        case "canProjectVideo":
                        case "canProjectAudio":
                            return !stopped;
                        default:
                            return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                    }
                });
        binder.attachInterface(projection, IMediaProjection.class.getName());
    }

    /** The data of the consent's result (RESULT_OK), as the app's onActivityResult gets it. */
    Intent grant() {
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }
}

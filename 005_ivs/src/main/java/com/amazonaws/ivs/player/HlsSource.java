/*
 * Wraps a native HLS source handle. Getters forward to native methods, and handleLoad and
 * handleError pass results to the listener. Callbacks are posted to the given Handler, so the
 * listener runs on that handler's thread. The handle is 0 once released, and most getters then
 * return a fixed default instead of calling native code. The finalizer also releases a source that
 * was never released.
 */
package com.amazonaws.ivs.player;

import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

/**
 * HLS source backed by a native handle.
 **/
public class HlsSource implements Source {
    private native void release(long handle);
    private native String getId(long handle);
    private native String getUri(long handle);
    private native String getManifest(long handle);
    private native String getSessionData(long handle, String type);
    private native Set<SourceGroup> getGroups(long handle);
    private native long getTimeToLive(long handle);

    protected HlsSource(long handle, Handler handler, Listener listener) {
        this.native_source = handle;
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Posts onLoad to the handler, and does nothing when there is no listener.
     */
    public void handleLoad() {
        if (listener != null) {
            Source self = this;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoad(self);
                }
            });
        }
    }

    /**
     * The id and URI are read now, on the calling thread, so the posted error carries them even if
     * the source is released before the runnable runs. The int type is mapped through
     * ErrorType.fromInt.
     */
    public void handleError(int type, int code, String message) {
        if (listener != null) {
            ErrorType errorType = ErrorType.fromInt(type);
            LoadError err = new LoadError(getId(), getUri().toString(), errorType, code, message);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(err);
                }
            });
        }
    }

    @Override
    public synchronized String getId() {
        if (native_source != 0) {
            return getId(native_source);
        }
        return "";
    }

    @Override
    public synchronized Uri getUri() {
        if (native_source != 0) {
            String uri = getUri(native_source);
            return Uri.parse(uri);
        }
        // A released source gives Uri.EMPTY rather than null.
        return Uri.EMPTY;
    }

    public synchronized String getManifest() {
        if (native_source != 0) {
            return getManifest(native_source);
        }
        return "";
    }

    @Override
    @Nullable
    public synchronized String getSessionData(@NonNull String type) {
        if (native_source != 0) {
            return getSessionData(native_source, type);
        }
        return null;
    }

    @Override
    @NonNull
    public synchronized Set<Quality> getQualities() {
        // A null from native becomes a new empty set, so callers never receive null.
        Set<Quality> Qualities = getQualities(native_source);
        if (Qualities == null) {
            return new HashSet<Quality>();
        }
        return Qualities;
    }

    private native Set<Quality> getQualities(long handle);

    @Override
    @NonNull
    public synchronized Set<SourceGroup> getGroups() {
        Set<SourceGroup> groups = getGroups(native_source);
        if (groups == null) {
            return new HashSet<SourceGroup>();
        }
        return groups;
    }

    @Override
    @NonNull
    public synchronized long getTimeToLive() {
        if (native_source != 0) {
            return getTimeToLive(native_source);
        }

        // -1 marks a released source.
        return -1;
    }

    /**
     * The raw native handle, which is 0 after release.
     */
    public long handle() {
        return native_source;
    }

    private long native_source;
    private final Handler handler;
    private final Listener listener;

    @Override
    public synchronized void release() {
        // Zeroing the handle after freeing it turns repeat calls into no-ops and keeps the checked
        // getters from passing a freed handle.
        if (native_source != 0) {
            release(native_source);
            native_source = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Catches sources that were never released: it logs an error, then frees the native
            // handle.
            if (native_source != 0) {
                Logging.e("Source not released, releasing from finalizer");
                release();
            }
        } finally {
            super.finalize();
        }
    }
}

/*
 * Shares one Android media projection among several users through a reference count. A projection
 * built from a permission intent is owned and is stopped when the count reaches zero, while a
 * wrapped raw projection is only dropped, never stopped. Users pair retain with release, and
 * cleanup forces the same teardown and logs any count left over.
 */
package com.amazonaws.ivs.broadcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * Reference counted wrapper for Android's media projection.
 *
 * Not to be used explicitly by the consumer.
 */
class MediaProjection {
    synchronized android.media.projection.MediaProjection getProjection() { return projection; }

    // Takes the permission Intent and constructs an owned media projection from it
    MediaProjection(Intent permissionIntent, Context context) {
        synchronized (this) {
            final var manager = (MediaProjectionManager)context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            assert manager != null;

            projection = manager.getMediaProjection(Activity.RESULT_OK, permissionIntent);
            owned = true;
            instanceCount = 1;

            // The stop callback runs on the main-looper handler and only logs; it leaves the
            // projection reference and the count untouched.
            projection.registerCallback(new android.media.projection.MediaProjection.Callback() {
                @Override
                public void onStop() {
                    super.onStop();
                    Logging.i("MediaProjection onStop");
                }
            }, handler);
        }
    }

    // Takes a raw media projection, and wraps it
    MediaProjection(android.media.projection.MediaProjection projection) {
        synchronized (this) {
            this.projection = projection;
            owned = false;
            instanceCount = 1;
        }
    }

    MediaProjection retain() {
        increment();
        return this;
    }

    void release() {
        decrement();
    }

    /**
     * Leaves the count as it was, so the logged number is how many releases were still missing.
     */
    synchronized void cleanup() {
        if (projection != null) {
            if (owned) {
                projection.stop();
            }
            projection = null;
        }

        if (instanceCount != 0) {
            Logging.e(String.format(Locale.US, "Unbalanced retain/release discovered in MediaProjection: %d", instanceCount));
        }
    }

    /**
     * Does nothing once the projection is null, so retaining after the last release cannot revive
     * the wrapper.
     */
    private synchronized void increment() {
        if (projection != null) {
            ++instanceCount;
        }
    }

    /**
     * Example: created with count 1, retain gives 2, release gives 1, a second release gives 0,
     * stops an owned projection and clears it; a third release is then ignored.
     */
    private synchronized void decrement() {
        if (instanceCount > 0 && projection != null) {
            --instanceCount;
            if (instanceCount == 0) {
                if (owned) {
                    projection.stop();
                }
                projection = null;
            }
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int instanceCount = 0;
    private android.media.projection.MediaProjection projection;
    private final boolean owned;
}

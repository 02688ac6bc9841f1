/*
 * Stand-in for the broadcast core's preview natives declared in SurfaceSource (see
 * BroadcastCore): previews of an image device that the core knows by their surfaces. Frames are
 * not drawn.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SurfaceSource.class, isInAndroidSdk = false)
public class ShadowSurfaceSource {

    private static boolean known(long handle) {
        return BroadcastCore.get(handle, Device.class) != null;
    }

    @Implementation
    protected ImagePreviewView getPreviewTextureView(long handle, Context context, int width, int height, int aspect) {
        return known(handle) ? ShadowSession.textureView(context, handle, width, height, aspect) : null;
    }

    @Implementation
    protected ImagePreviewSurfaceView getPreviewSurfaceView(long handle, Context context, int aspect) {
        return known(handle) ? ShadowSession.surfaceView(context, handle, aspect) : null;
    }

    @Implementation
    protected ImagePreviewSurfaceTarget getPreviewSurfaceTarget(long handle, Context context, int aspect) {
        return known(handle) ? BroadcastCore.newPreview(handle, aspect, null, 0, 0, preview -> new ImagePreviewSurfaceTarget(context, preview)) : null;
    }
}

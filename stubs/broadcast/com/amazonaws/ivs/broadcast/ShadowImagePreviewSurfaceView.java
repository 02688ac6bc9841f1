/*
 * Stand-in for the broadcast core's renderer natives declared in ImagePreviewSurfaceView (see
 * BroadcastCore): the core keeps the surface the view gives it, its size and the mirroring.
 * Frames are not drawn.
 */
package com.amazonaws.ivs.broadcast;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(value = ImagePreviewSurfaceView.class, isInAndroidSdk = false)
public class ShadowImagePreviewSurfaceView extends ShadowSurfaceView {

    @Implementation
    protected void surfaceCreatedOrChangedImpl(long handle, Surface surface, boolean hasChanged, int width, int height) {
        BroadcastCore.Preview.show(handle, surface, width, height);
    }

    @Implementation
    protected void surfaceDestroyedImpl(long handle) {
        BroadcastCore.Preview.show(handle, null, 0, 0);
    }

    @Implementation
    protected void setMirroredImpl(long handle, boolean isMirrored) {
        BroadcastCore.Preview.mirror(handle, isMirrored);
    }
}

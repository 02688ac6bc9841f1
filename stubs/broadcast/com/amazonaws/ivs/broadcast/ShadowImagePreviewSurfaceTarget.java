/*
 * Stand-in for the broadcast core's renderer natives declared in ImagePreviewSurfaceTarget (see
 * BroadcastCore): the core keeps the surface the app sets, its size and the mirroring, and drops
 * the target on release. Frames are not drawn.
 */
package com.amazonaws.ivs.broadcast;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = ImagePreviewSurfaceTarget.class, isInAndroidSdk = false)
public class ShadowImagePreviewSurfaceTarget {
    @RealObject
    private ImagePreviewSurfaceTarget realObject;

    @Implementation
    protected void setMirroredImpl(long handle, boolean mirrored) {
        BroadcastCore.Preview.mirror(handle, mirrored);
    }

    @Implementation
    protected void surfaceCreatedOrChangedImpl(long handle, Surface surface, boolean newSurface, int width, int height) {
        BroadcastCore.Preview.show(handle, surface, width, height);
    }

    @Implementation
    protected void surfaceDestroyedImpl(long handle) {
        BroadcastCore.Preview.show(handle, null, 0, 0);
    }

    @Implementation
    protected void releaseImpl(long handle) {
        BroadcastCore.remove(handle);
        ReflectionHelpers.callInstanceMethod(realObject, "releaseHandle");
    }
}

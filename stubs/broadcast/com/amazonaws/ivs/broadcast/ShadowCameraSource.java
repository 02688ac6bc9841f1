/*
 * Stand-in for the broadcast core's natives declared in CameraSource (see BroadcastCore): the
 * input surface the camera captures into, of the size the Java side picked, and the camera's
 * rotation. Frames reaching that surface are reported as ShadowSurfaceSource describes.
 */
package com.amazonaws.ivs.broadcast;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = CameraSource.class, isInAndroidSdk = false)
public class ShadowCameraSource extends ShadowSurfaceSource {
    @RealObject
    private CameraSource realObject;

    @Implementation
    protected void createInputSurface(long handle, int width, int height) {
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setDefaultBufferSize(width, height);
        setInput(new Surface(texture), texture);
        setBufferSize(handle, width, height);
    }

    @Implementation
    protected void destroyInputSurface(long handle) {
        Surface surface = realObject.getInputSurface();
        setInput(null, null);
        if (surface != null) {
            surface.release();
        }
    }

    @Implementation
    @Override
    protected void setHandsetRotation(long handle, float radians) {
        super.setHandsetRotation(handle, radians);
    }

    private void setInput(Surface surface, SurfaceTexture texture) {
        ReflectionHelpers.callInstanceMethod(SurfaceSource.class, realObject, "setInputSurface",
                from(Surface.class, surface), from(SurfaceTexture.class, texture));
    }
}

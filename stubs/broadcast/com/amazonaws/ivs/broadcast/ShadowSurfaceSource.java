/*
 * Stand-in for the broadcast core's natives declared in SurfaceSource (see BroadcastCore):
 * previews of an image device that the core knows by their surfaces, and the frames that reach the
 * device's input surface, reported to its frame callback with the size of its buffer as rotated,
 * and counted by a Stage publishing the device (StageServer). Frames are not drawn.
 */
package com.amazonaws.ivs.broadcast;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = SurfaceSource.class, isInAndroidSdk = false)
public class ShadowSurfaceSource {
    @RealObject
    private SurfaceSource realObject;
    private int width;
    private int height;
    private float rotation;
    private boolean frameCallbackActive;

    private static boolean known(long handle) {
        return BroadcastCore.get(handle, Device.class) != null;
    }

    /** An image source fed by the app, with an input surface of the given size. */
    static CustomImageSource newImageSource(Context context, int width, int height) {
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setDefaultBufferSize(width, height);
        CustomImageSource source = BroadcastCore.newObject(handle -> new CustomImageSource(context, new Surface(texture), texture,
                BroadcastCore.mediaHandler(), Long.toString(handle), handle));
        Shadow.<ShadowSurfaceSource>extract(source).setBufferSize(source.getHandle(), width, height);
        return source;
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

    @Implementation
    protected void setBufferSize(long handle, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Implementation
    protected void setHandsetRotation(long handle, float radians) {
        rotation = radians;
    }

    @Implementation
    protected void setFrameCallbackActiveHint(long handle, boolean isActive) {
        frameCallbackActive = isActive;
    }

    /** A frame reached the input surface: its size is the smallest rectangle holding the rotated buffer. */
    @Implementation
    protected void surfaceUpdated(long handle, boolean isFirstFrame) {
        StageServer.frame(handle);
        if (!frameCallbackActive) {
            return;
        }
        double cos = Math.abs(Math.cos(rotation));
        double sin = Math.abs(Math.sin(rotation));
        float frameWidth = Math.round(width * cos + height * sin);
        float frameHeight = Math.round(width * sin + height * cos);
        ReflectionHelpers.callInstanceMethod(SurfaceSource.class, realObject, "onFrame", from(float.class, frameWidth),
                from(float.class, frameHeight), from(ImageFrameMessage[].class, new ImageFrameMessage[0]));
    }
}

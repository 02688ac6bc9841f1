/*
 * Stand-in for the broadcast core's renderer natives declared in ImagePreviewView (see
 * BroadcastCore): the core keeps the preview's mirroring and the size of its texture. Frames are
 * not drawn.
 */
package com.amazonaws.ivs.broadcast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextureView;

@Implements(value = ImagePreviewView.class, isInAndroidSdk = false)
public class ShadowImagePreviewView extends ShadowTextureView {

    @Implementation
    protected void surfaceTextureSizeChangedImpl(long handle, int width, int height) {
        BroadcastCore.Preview preview = BroadcastCore.get(handle, BroadcastCore.Preview.class);
        if (preview != null) {
            preview.show(preview.surface, width, height);
        }
    }

    @Implementation
    protected void surfaceTextureDestroyedImpl(long handle) {
        BroadcastCore.Preview.show(handle, null, 0, 0);
    }

    @Implementation
    protected void setMirroredImpl(long handle, boolean isMirrored) {
        BroadcastCore.Preview.mirror(handle, isMirrored);
    }
}

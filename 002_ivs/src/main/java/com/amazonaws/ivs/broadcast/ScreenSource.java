/*
 * Feeds a surface-backed source from a virtual display that renders the screen into the given
 * surface. The constructor takes its own hold on the shared projection before it creates the
 * display. invalidate gives back the display and that hold, then runs the parent cleanup.
 * Descriptors report the screen type.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.view.Surface;

class ScreenSource extends SurfaceSource {
    private VirtualDisplay virtualDisplay;
    private MediaProjection projection;

    private ScreenSource(Context context,
                         Surface surface,
                         SurfaceTexture targetTexture,
                         MediaProjection projection,
                         Handler handler,
                         String label,
                         int width,
                         int height,
                         long handle) {
        super(context, surface, targetTexture, handler, label, handle, false);
        this.projection = projection.retain();
        virtualDisplay = projection.getProjection().createVirtualDisplay(label, width, height, 72, 0, surface, null, handler);
    }

    @Override
    public Device.Descriptor getDescriptor() {
        Device.Descriptor descriptor = super.getDescriptor();
        descriptor.type = Device.Descriptor.DeviceType.SCREEN;
        descriptor.friendlyName = "Screen Source";
        return descriptor;
    }

    @Override
    void invalidate() {
        // Each resource is nulled after it is released, so a second invalidate call skips both and
        // only repeats the parent cleanup.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (projection != null) {
            projection.release();
            projection = null;
        }
        super.invalidate();
    }
}

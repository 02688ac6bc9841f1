/*
 * Stand-in for the broadcast core's session natives declared in Session (see BroadcastCore):
 * readiness, attaching and detaching devices (bound to the mixer slot that prefers their type),
 * previews of the mixed image and the session id.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Session.class, isInAndroidSdk = false)
public class ShadowSession {

    static BroadcastCore.SessionState state(long handle) {
        return BroadcastCore.get(handle, BroadcastCore.SessionState.class);
    }

    @Implementation
    protected boolean isReady(long handle) {
        return state(handle) != null;
    }

    /** Only a device the host lists can be attached. */
    @Implementation
    protected Device attachDeviceDescriptorImpl(long handle, Device.Descriptor descriptor, Context context, boolean bindToPreference) {
        BroadcastCore.SessionState state = state(handle);
        if (state == null) {
            return null;
        }
        for (Device.Descriptor listed : BroadcastCore.hostDevices(context, true, true)) {
            if (listed.urn.equals(descriptor.urn)) {
                Device device = BroadcastCore.newDevice(context, descriptor);
                if (device != null) {
                    attach(state, device, bindToPreference);
                }
                return device;
            }
        }
        return null;
    }

    @Implementation
    protected void attachDeviceImpl(long handle, Device device, Context context, boolean bindToPreference) {
        BroadcastCore.SessionState state = state(handle);
        if (state != null) {
            attach(state, device, bindToPreference);
        }
    }

    private static void attach(BroadcastCore.SessionState state, Device device, boolean bindToPreference) {
        Device.Descriptor descriptor = device.getDescriptor();
        boolean image = descriptor.hasStream(Device.Descriptor.StreamType.IMAGE);
        synchronized (state) {
            state.devices.put(device.getTag(), device);
            if (!bindToPreference) {
                return;
            }
            for (BroadcastConfiguration.Mixer.Slot slot : state.slots.values()) {
                if ((image ? slot.getPreferredVideoInput() : slot.getPreferredAudioInput()) == descriptor.type) {
                    state.bindings.put(device.getTag(), slot.getName());
                    return;
                }
            }
        }
    }

    @Implementation
    protected void detachDeviceImpl(long handle, Device device) {
        BroadcastCore.SessionState state = state(handle);
        if (state != null) {
            synchronized (state) {
                state.devices.remove(device.getTag());
                state.bindings.remove(device.getTag());
            }
        }
    }

    @Implementation
    protected ImagePreviewSurfaceView getPreviewSurfaceView(long handle, Context context, int mode) {
        return state(handle) == null ? null : surfaceView(context, handle, mode);
    }

    @Implementation
    protected ImagePreviewView getPreviewTextureView(long handle, Context context, int width, int height, int mode) {
        return state(handle) == null ? null : textureView(context, handle, width, height, mode);
    }

    @Implementation
    protected String getSessionId(long handle) {
        BroadcastCore.SessionState state = state(handle);
        return state == null ? "" : state.id;
    }

    static ImagePreviewView textureView(Context context, long source, int width, int height, int mode) {
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setDefaultBufferSize(width, height);
        return BroadcastCore.newPreview(source, mode, texture, width, height, handle -> new ImagePreviewView(context, texture, handle));
    }

    static ImagePreviewSurfaceView surfaceView(Context context, long source, int mode) {
        return BroadcastCore.newPreview(source, mode, null, 0, 0, handle -> new ImagePreviewSurfaceView(context, handle));
    }
}

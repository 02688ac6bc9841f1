/*
 * Stand-in for the broadcast core's session natives declared in Session (see BroadcastCore):
 * readiness, attaching and detaching devices (bound to the mixer slot that prefers their type, and
 * opened), previews of the mixed image, the session id, the app-fed image and audio sources and
 * the screen and system-audio sources made from a media projection, attached as they are made.
 */
package com.amazonaws.ivs.broadcast;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Answers Session's native calls by looking up the session's state through BroadcastCore by
 * handle, so an unknown or released handle gives null, false or an empty session id. Attaching
 * opens the device, logging a failure instead of throwing, and records it by tag. When binding to
 * preference, it binds the device to the first slot, in the slots map's order, whose preferred
 * video or audio input matches the device's type. The image, audio, screen and system-audio
 * sources made here are attached and bound this way as soon as they are made.
 */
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
        try {
            device.open();
        } catch (Exception e) {
            Logging.e("Opening " + descriptor.urn + " failed", e);
        }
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

    /** An image source fed by the app, of the session's video size. */
    @Implementation
    protected Device createImageInputSource(long handle, Context context) {
        BroadcastCore.SessionState state = state(handle);
        if (state == null) {
            return null;
        }
        BroadcastConfiguration.Vec2 size = state.configuration.video.getSize();
        return attached(state, ShadowSurfaceSource.newImageSource(context, (int) size.x, (int) size.y));
    }

    @Implementation
    protected Device createAudioInputSource(long handle) {
        BroadcastCore.SessionState state = state(handle);
        return state == null ? null : attached(state, BroadcastCore.newObject(device -> new CustomAudioSource(Long.toString(device), device)));
    }

    /** The screen, captured at the display's size into a virtual display of the projection. */
    @Implementation
    protected Device createScreenCaptureSource(long handle, Context context, MediaProjection projection) {
        BroadcastCore.SessionState state = state(handle);
        if (state == null || projection.getProjection() == null) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setDefaultBufferSize(metrics.widthPixels, metrics.heightPixels);
        Device screen = BroadcastCore.newObject(device -> ReflectionHelpers.callConstructor(ScreenSource.class,
                from(Context.class, context), from(Surface.class, new Surface(texture)), from(SurfaceTexture.class, texture),
                from(MediaProjection.class, projection), from(Handler.class, BroadcastCore.mediaHandler()),
                from(String.class, Long.toString(device)), from(int.class, metrics.widthPixels),
                from(int.class, metrics.heightPixels), from(long.class, device)));
        Shadow.<ShadowSurfaceSource>extract(screen).setBufferSize(screen.getHandle(), metrics.widthPixels, metrics.heightPixels);
        return attached(state, screen);
    }

    @Implementation
    protected AudioDevice createSystemAudioSource(long handle, Context context, MediaProjection projection) {
        BroadcastCore.SessionState state = state(handle);
        if (state == null || projection.getProjection() == null) {
            return null;
        }
        return attached(state, BroadcastCore.newObject(device -> new SystemAudioSource(projection, Long.toString(device), device)));
    }

    private static <T extends Device> T attached(BroadcastCore.SessionState state, T device) {
        attach(state, device, true);
        return device;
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

/*
 * Stand-in for the broadcast core's natives declared in DeviceDiscovery (see BroadcastCore): the
 * local devices for the cameras and microphones the host reports (those the permissions allow),
 * the same object for a device on every listing, and custom image and audio sources.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(value = DeviceDiscovery.class, isInAndroidSdk = false)
public class ShadowDeviceDiscovery {
    /** The devices listed so far, per application, by urn. */
    private static final Map<Context, Map<String, Device>> listed = new HashMap<>();

    @RealObject
    private DeviceDiscovery realObject;

    @Implementation
    protected long instantiate(Context context) {
        return BroadcastCore.add(realObject);
    }

    @Implementation
    protected void releaseImpl(long handle) {
        BroadcastCore.remove(handle);
    }

    @Implementation
    protected static Device[] listLocalDevicesImpl(Context context, boolean cameraPermission, boolean recordAudioPermission) {
        List<Device> devices = new ArrayList<>();
        synchronized (listed) {
            Map<String, Device> known = listed.computeIfAbsent(context.getApplicationContext(), app -> new HashMap<>());
            for (Device.Descriptor descriptor : BroadcastCore.hostDevices(context, cameraPermission, recordAudioPermission)) {
                devices.add(known.computeIfAbsent(descriptor.urn, urn -> BroadcastCore.newDevice(context, descriptor)));
            }
        }
        return devices.toArray(new Device[0]);
    }

    @Implementation
    protected static Device createImageInputSource(Context context, float width, float height) {
        return ShadowSurfaceSource.newImageSource(context, (int) width, (int) height);
    }

    @Implementation
    protected static Device createAudioInputSource() {
        return BroadcastCore.newObject(handle -> new CustomAudioSource(Long.toString(handle), handle));
    }
}

/*
 * Stand-in for the broadcast core's device listing declared in Device.Descriptor (see
 * BroadcastCore): it hands on the cameras and microphones the host reports, as
 * CameraSource.getCameraDevices and AudioSource.getAudioDevices find them.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Device.Descriptor.class, isInAndroidSdk = false)
public class ShadowDeviceDescriptor {

    @Implementation
    protected static Device.Descriptor[] listAvailableDevices(Context context) {
        return BroadcastCore.hostDevices(context, true, true);
    }
}

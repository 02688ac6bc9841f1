/*
 * Implements a Device over a native handle that describes itself as a PCM audio or image source,
 * depending on its type. Each instance takes a numeric tag from a shared counter, used as both its
 * device id and its URN suffix. Its open, invalidate and rotation calls do nothing, and it always
 * reports itself valid.
 */
package com.amazonaws.ivs.broadcast;

import java.util.concurrent.atomic.AtomicInteger;

class DeviceProxy extends Device {

    private final long       handle;
    private final Device.Descriptor.DeviceType deviceType;
    private final String     tag;

    DeviceProxy(long handle, Device.Descriptor.DeviceType deviceType) {
        this.handle = handle;
        this.deviceType = deviceType;
        // getAndIncrement gives each instance a distinct tag even across threads: the first gets
        // "0", the next "1".
        this.tag        = Integer.toString(deviceID.getAndIncrement());
    }

    @Override
    public Device.Descriptor getDescriptor() {
        Device.Descriptor desc = new Device.Descriptor();

        desc.deviceId = this.tag;
        desc.urn      = "DeviceProxy:" + this.tag;

        // Any other type leaves streams and friendlyName at the Descriptor's defaults, but
        // position and type are still set.
        if (deviceType == Device.Descriptor.DeviceType.USER_AUDIO) {
            desc.streams = new Device.Descriptor.StreamType[]{ Device.Descriptor.StreamType.PCM };
            desc.friendlyName = "Audio Device Proxy";
        }
        else if (deviceType == Device.Descriptor.DeviceType.USER_IMAGE) {
            desc.streams = new Device.Descriptor.StreamType[]{ Device.Descriptor.StreamType.IMAGE };
            desc.friendlyName = "Image Device Proxy";
        }

        desc.position = Device.Descriptor.Position.UNKNOWN;
        desc.type     = deviceType;
        return desc;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public String getTag() {
        return this.tag;
    }

    @Override
    void open() {
    }

    @Override
    void invalidate() {
    }

    @Override
    long getHandle() {
        return handle;
    }

    @Override
    void setRotation(float degrees) { }

    void setCheckThread(TypedLambda<Boolean> checkThread) { }

    /**
     * Shared by all instances and never reset.
     */
    static AtomicInteger deviceID = new AtomicInteger(0);
}

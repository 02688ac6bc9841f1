package com.amazonaws.ivs.broadcast;

/**
 * Receives the descriptors of local devices as the system adds or removes them.
 */
interface DevicesChangedCallback {
    void devicesAdded(Device.Descriptor[] descriptors);

    void devicesRemoved(Device.Descriptor[] descriptors);
}

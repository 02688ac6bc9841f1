/*
 * Builds a new map on each call, holding the device manufacturer, model and OS release from
 * android.os.Build under snake_case keys.
 */
package com.amazonaws.ivs.player;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Facts about the device the player runs on.
 */
class Platform {
    Map<String, String> getDeviceProperties() {
        Map<String, String> properties = new HashMap<>();
        properties.put("device_manufacturer", Build.MANUFACTURER);
        properties.put("device_model", Build.MODEL);
        properties.put("device_os_version", Build.VERSION.RELEASE);
        return properties;
    }
}

/*
 * Reads string, number and boolean configuration values by key from a native handle. Every read
 * and the release share one lock, so the handle cannot be freed in the middle of a read.
 */
package com.amazonaws.ivs.broadcast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DeviceConfigPropertyHolder is used to hold device configuration values
 * and to get specific values of particular keys as necessary.
 */
class DeviceConfigPropertyHolder {
    @Nullable
    String getStringValue(@NonNull String key) {
        synchronized (mLock) {
            return getStringValueImpl(mHandle, key);
        }
    }

    @Nullable
    Double getNumberValue(@NonNull String key) {
        synchronized (mLock) {
            return getNumberValueImpl(mHandle, key);
        }
    }

    @Nullable
    Boolean getBooleanValue(@NonNull String key) {
        synchronized (mLock) {
            return getBooleanValueImpl(mHandle, key);
        }
    }

    @Nullable
    JSONObject getJsonObjectValue(@NonNull String key) throws JSONException {
        // Returns null when there is no string for the key, and throws JSONException when the
        // string is not valid JSON object text.
        String value = getStringValue(key);
        if (value == null) {
            return null;
        }

        return new JSONObject(value);
    }

    void release() {
        synchronized(mLock) {
            // The handle is zeroed after the first release, so later calls do nothing.
            if (mHandle != 0) {
                releaseImpl(mHandle);
                mHandle = 0;
            }
        }
    }

    private DeviceConfigPropertyHolder(long handle) {
        mHandle = handle;
    }

    private final Object mLock = new Object();
    private long mHandle;

    @Nullable
    private native String getStringValueImpl(long handle, @NonNull String key);

    @Nullable
    private native Double getNumberValueImpl(long handle, @NonNull String key);

    @Nullable
    private native Boolean getBooleanValueImpl(long handle, @NonNull String key);

    private native void releaseImpl(long handle);
}

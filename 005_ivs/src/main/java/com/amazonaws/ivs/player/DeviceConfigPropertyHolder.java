/*
 * Java wrapper around a native handle that reads device configuration values by name. Each typed
 * getter calls its native lookup while holding mLock, so lookups and release never overlap. Null
 * means no value was returned; release frees the handle once and sets it to zero.
 */
package com.amazonaws.ivs.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceConfigPropertyHolder {

    @Nullable
    String getStringValue(@NonNull String name) {
        synchronized (mLock) {
            return getStringValueImpl(mHandle, name);
        }
    }

    @Nullable Double getNumberValue(@NonNull String name) {
        synchronized (mLock) {
            return getNumberValueImpl(mHandle, name);
        }
    }

    @Nullable
    Boolean getBooleanValue(@NonNull String name) {
        synchronized (mLock) {
            return getBooleanValueImpl(mHandle, name);
        }
    }

    /**
     * Reads the value as a string; returns null when it is absent and throws JSONException when it
     * is present but not a valid JSON object.
     */
    @Nullable
    JSONObject getJsonObjectValue(@NonNull String name) throws JSONException {
        String string = getStringValue(name);
        if (string == null)
            return null;
        else
            return new JSONObject(string);
    }

    void release() {
        synchronized (mLock) {
            // A zero handle means already released, so calling release again does nothing.
            if (mHandle != 0) {
                releaseImpl(mHandle);
                mHandle = 0;
            }
        }
    }

    long getHandle() {
        return mHandle;
    }

    private DeviceConfigPropertyHolder(long handle) {
        mHandle = handle;
    }

    @Nullable
    private native String getStringValueImpl(long handle, @NonNull String name);

    @Nullable
    private native Double getNumberValueImpl(long handle, @NonNull String name);

    @Nullable
    private native Boolean getBooleanValueImpl(long handle, @NonNull String name);

    private native void releaseImpl(long handle);

    private final Object mLock = new Object();
    private long mHandle;
}

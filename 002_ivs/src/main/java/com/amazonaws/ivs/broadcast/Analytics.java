/*
 * Forwards analytics events to a native library through static native methods. setup must run
 * first. It flips the shared isSetup flag with getAndSet, so only the first caller triggers
 * nativeSetup, even when threads race, and later calls do nothing. The emit methods only assert
 * that setup happened. That check runs only when Java assertions are enabled; otherwise the call
 * goes straight to native code.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

class Analytics {

    /**
     * Shared by all callers for the process lifetime and never reset to false, so native setup
     * cannot run a second time.
     */
    private static final AtomicBoolean isSetup = new AtomicBoolean(false);

    static void setup(Context applicationContext) {
        // sets up native analytics lib once per application lifetime.
        if (!isSetup.getAndSet(true)) {
            nativeSetup(applicationContext);
        }
    }
    static void emitAudioTraceSample(String eventData, String eventName) {
        // A precondition check only; with assertions off, a call made before setup still reaches
        // native code.
        assert isSetup.get();
        nativeEmitAudioTraceSample(eventData, eventName);
    }

    static void emitCodecDiscoveryResult(String sessionId,
            String deviceType,
            String resultType,
            String requestedConfig,
            int requestedWidth,
            int requestedHeight,
            int requestedBitrate,
            float requestedFramerate,
            int requestedProfile,
            boolean requestedHDREnabled,
            boolean decoderRequested,
            String FQCDN) {
        assert isSetup.get();
        // Arguments are passed through unchanged and in declaration order, so the native signature
        // must keep the same order and types.
        nativeEmitCodecDiscoveryResult(sessionId,
                deviceType,
                resultType,
                requestedConfig,
                requestedWidth,
                requestedHeight,
                requestedBitrate,
                requestedFramerate,
                requestedProfile,
                requestedHDREnabled,
                decoderRequested,
                FQCDN);
    }

    private static native void nativeSetup(Context applicationContext);

    private static native void nativeEmitAudioTraceSample(String eventData, String eventName);

    private static native void nativeEmitCodecDiscoveryResult(String sessionId,
            String deviceType,
            String resultType,
            String requestedConfig,
            int requestedWidth,
            int requestedHeight,
            int requestedBitrate,
            float requestedFramerate,
            int requestedProfile,
            boolean requestedHDREnabled,
            boolean decoderRequested,
            String FQCDN);
}

package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.P)
public class SubscribeConfiguration {
    /**
     * Configuration for the jitter buffer.
     */
    public JitterBufferConfiguration jitterBuffer;

    /**
     * Configuration for the preferred simulcast layer for the client to subscribe.
     */
    public SubscribeSimulcastConfiguration simulcast;

    /**
     * Both fields start non-null with default configurations, so callers can change settings in
     * place without creating new objects.
     */
    public SubscribeConfiguration() {
        jitterBuffer = new JitterBufferConfiguration();
        simulcast = new SubscribeSimulcastConfiguration();
    }
}

/*
 * Forwards registration and deregistration of a DeviceDiscovery stage object to the context's
 * StageAudioManager, which is fetched through getInstance on every call and never held in a field,
 * so the class keeps no state of its own.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.P)
class StageAudioManagerRegistrationBridge {
    public static void registerStageObject(@NonNull Context context, @NonNull DeviceDiscovery stage)
    {
        StageAudioManager s = StageAudioManager.getInstance(context);
        s.registerStageObject(stage);
    }

    public static void deregisterStageObject(@NonNull Context context, @NonNull DeviceDiscovery stage)
    {
        StageAudioManager s = StageAudioManager.getInstance(context);
        s.deregisterStageObject(stage);
    }
}

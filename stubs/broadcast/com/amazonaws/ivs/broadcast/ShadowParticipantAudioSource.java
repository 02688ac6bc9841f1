/*
 * Stand-in for the broadcast core's natives of a remote participant's sound (ParticipantAudioSource):
 * the gain it is heard at, and whether its peak and RMS are reported (see StageServer).
 */
package com.amazonaws.ivs.broadcast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ParticipantAudioSource.class, isInAndroidSdk = false)
public class ShadowParticipantAudioSource {

    @Implementation
    protected void setGainImpl(long handle, float gain) {
        StageServer.remoteAudio(handle, subscription -> subscription.gain = gain);
    }

    @Implementation
    protected void setStatsCallbackHint(long handle, boolean set) {
        StageServer.remoteAudio(handle, subscription -> subscription.audioStats = set);
    }
}

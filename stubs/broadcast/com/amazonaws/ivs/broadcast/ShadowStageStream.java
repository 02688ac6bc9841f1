/*
 * Stand-in for the broadcast core's stats natives declared in StageStream: the stage server
 * answers with what it carried for the stream's participant (see StageServer).
 */
package com.amazonaws.ivs.broadcast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = StageStream.class, isInAndroidSdk = false)
public class ShadowStageStream {

    @Implementation
    protected void getVideoRTCStatsImpl(long handle, String participantId) {
        StageServer.run(handle, client -> client.rtcStats(participantId, false));
    }

    @Implementation
    protected void getAudioRTCStatsImpl(long handle, String participantId) {
        StageServer.run(handle, client -> client.rtcStats(participantId, true));
    }

    @Implementation
    protected void getVideoQualityStatsImpl(long handle, String participantId) {
        StageServer.run(handle, client -> client.qualityStats(participantId, false));
    }

    @Implementation
    protected void getAudioQualityStatsImpl(long handle, String participantId) {
        StageServer.run(handle, client -> client.qualityStats(participantId, true));
    }
}

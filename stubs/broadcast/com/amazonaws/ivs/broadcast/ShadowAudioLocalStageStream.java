/*
 * Stand-in for the broadcast core's mute natives of AudioLocalStageStream (see StageServer).
 */
package com.amazonaws.ivs.broadcast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AudioLocalStageStream.class, isInAndroidSdk = false)
public class ShadowAudioLocalStageStream extends ShadowLocalStageStream {

    @Implementation
    protected void muteLocalAudioImpl(long handle) {
        StageServer.run(handle, client -> client.mute(true, true));
    }

    @Implementation
    protected void unmuteLocalAudioImpl(long handle) {
        StageServer.run(handle, client -> client.mute(true, false));
    }
}

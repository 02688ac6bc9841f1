/*
 * Stand-in for the broadcast core's video stop and start natives of ImageLocalStageStream (see
 * StageServer).
 */
package com.amazonaws.ivs.broadcast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ImageLocalStageStream.class, isInAndroidSdk = false)
public class ShadowImageLocalStageStream extends ShadowLocalStageStream {

    @Implementation
    protected void stopLocalVideoImpl(long handle) {
        StageServer.run(handle, client -> client.mute(false, true));
    }

    @Implementation
    protected void startLocalVideoImpl(long handle) {
        StageServer.run(handle, client -> client.mute(false, false));
    }
}

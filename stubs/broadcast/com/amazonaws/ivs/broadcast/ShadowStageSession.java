/*
 * Stand-in for the broadcast core's release of a Stage's session (the native declared in
 * Stage.SessionWrapper): the Stage leaves its stage on the stage server and its handle is dropped.
 */
package com.amazonaws.ivs.broadcast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.amazonaws.ivs.broadcast.Stage$SessionWrapper", isInAndroidSdk = false)
public class ShadowStageSession extends ShadowSession {

    @Implementation
    protected void releaseImpl(long handle) {
        StageServer.release(handle);
    }
}

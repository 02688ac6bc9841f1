/*
 * Stand-in for the broadcast core's natives of the local stage streams (LocalStageStream): the
 * stage server learns the published video configuration, whose simulcast layers it offers.
 */
package com.amazonaws.ivs.broadcast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LocalStageStream.class, isInAndroidSdk = false)
public class ShadowLocalStageStream extends ShadowStageStream {

    @Implementation
    protected void setVideoConfigurationImpl(long handle, StageVideoConfiguration videoConfiguration) {
        StageVideoConfiguration copy = new StageVideoConfiguration(videoConfiguration);
        StageServer.run(handle, client -> client.video(copy));
    }
}

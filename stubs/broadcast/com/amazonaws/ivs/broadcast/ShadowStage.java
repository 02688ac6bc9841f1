/*
 * Stand-in for the broadcast core's stage natives declared in Stage: each call goes to the
 * in-process stage server (StageServer), which answers through the Stage's callbacks.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = Stage.class, isInAndroidSdk = false)
public class ShadowStage {
    @RealObject
    private Stage realObject;

    private static boolean allows(long handle, boolean publish) {
        StageServer.Client client = StageServer.client(handle);
        StageServer.Token token = client == null ? null : client.token;
        return token != null && (publish ? token.publish : token.subscribe);
    }

    /**
     * The package name and log level passed in are ignored here, whereas the real core applies the
     * log level to its own logging.
     */
    @Implementation
    protected long instantiate(Context context, String pkg, StageConfiguration configuration, String logLevel) {
        return StageServer.instantiate(realObject, context, configuration);
    }

    /** A malformed token fails here, before anything is sent. */
    @Implementation
    protected void joinImpl(long handle, String token) {
        StageServer.Token parsed = new StageServer.Token(token);
        StageServer.run(handle, client -> client.join(parsed));
    }

    @Implementation
    protected void leaveImpl(long handle) {
        StageServer.run(handle, StageServer.Client::leave);
    }

    @Implementation
    protected boolean publishImpl(long handle) {
        StageServer.run(handle, client -> client.publish(true));
        return allows(handle, true);
    }

    @Implementation
    protected void unpublishImpl(long handle) {
        StageServer.run(handle, client -> client.publish(false));
    }

    @Implementation
    protected boolean subscribeImpl(long handle, String identifier) {
        StageServer.run(handle, client -> client.subscribe(identifier));
        return allows(handle, false);
    }

    @Implementation
    protected void unsubscribeImpl(long handle, String identifier) {
        StageServer.run(handle, client -> client.drop(identifier, true));
    }

    @Implementation
    protected void pauseVideoImpl(long handle, String identifier) {
        StageServer.run(handle, client -> client.pause(identifier, true));
    }

    @Implementation
    protected void resumeVideoImpl(long handle, String identifier) {
        StageServer.run(handle, client -> client.pause(identifier, false));
    }

    @Implementation
    protected void setSubscribeConfigurationImpl(long handle, String identifier, SubscribeConfiguration config) {
        StageServer.run(handle, client -> client.configure(identifier, config));
    }

    @Implementation
    protected void onSourceMediaChangedImpl(long handle, boolean hasAudio, boolean hasVideo) {
        StageServer.run(handle, client -> client.media(hasAudio, hasVideo));
    }

    @Implementation
    protected void onLayerChangeListenerAddedImpl(long handle) {
        StageServer.run(handle, StageServer.Client::listenForLayers);
    }

    @Implementation
    protected void selectLayerImpl(long handle, String identifier, String label) {
        StageServer.run(handle, client -> client.select(identifier, label));
    }

    /** The default layer has no label: the server picks. */
    @Implementation
    protected RemoteStageStream.Layer getDefaultLayerImpl() {
        return new RemoteStageStream.Layer("");
    }
}

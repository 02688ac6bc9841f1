/*
 * Stand-in for the broadcast core's natives declared in BroadcastSession (see BroadcastCore): a
 * session made from the configuration's mixer slots, start to an rtmp(s) URL with a host and a
 * stream key (CONNECTING then CONNECTED, else an ERROR_INVALID_PARAMETER error and ERROR), stop,
 * timed metadata while connected, the network test (ShadowBroadcastSessionTest), release. Nothing
 * is sent: the ingest is not reached.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

@Implements(value = BroadcastSession.class, isInAndroidSdk = false)
public class ShadowBroadcastSession extends ShadowSession {
    @RealObject
    private BroadcastSession realObject;

    /** A mixer with two slots of one name is refused, as addSlot refuses a taken name. */
    @Implementation
    protected long instantiate(Context appContext, String appPackageName, BroadcastConfiguration config, String logLevel) {
        Set<String> names = new HashSet<>();
        for (BroadcastConfiguration.Mixer.Slot slot : config.mixer.slots) {
            if (!names.add(slot.getName())) {
                return 0;
            }
        }
        BroadcastCore.SessionState state = new BroadcastCore.SessionState(realObject, config.mixer.slots);
        state.configuration = config;
        return BroadcastCore.add(state);
    }

    @Implementation
    protected void startImpl(long handle, String streamUrl, String streamKey) {
        BroadcastCore.SessionState state = state(handle);
        if (state == null) {
            return;
        }
        BroadcastException error = ingestError(streamUrl, streamKey);
        if (error != null) {
            BroadcastCore.post(() -> {
                Session.SessionListener listener = ((Session) realObject).listener;
                if (listener != null) {
                    listener.onError(error);
                }
            });
            moveTo(state, BroadcastSession.State.ERROR);
            return;
        }
        moveTo(state, BroadcastSession.State.CONNECTING);
        moveTo(state, BroadcastSession.State.CONNECTED);
    }

    /** Null for an rtmp(s) URL with a host and a non-empty key, else the error start reports. */
    static BroadcastException ingestError(String streamUrl, String streamKey) {
        URI uri;
        try {
            uri = new URI(streamUrl);
        } catch (URISyntaxException e) {
            uri = null;
        }
        boolean rtmp = uri != null && uri.getHost() != null
                && ("rtmp".equals(uri.getScheme()) || "rtmps".equals(uri.getScheme()));
        if (rtmp && !streamKey.isEmpty()) {
            return null;
        }
        return new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_PARAMETER, 0,
                rtmp ? "Empty stream key" : "Invalid ingest URL: " + streamUrl, true);
    }

    @Implementation
    protected BroadcastSessionTest recommendedVideoSettingsImpl(long handle, String url, String streamKey, double duration) {
        BroadcastCore.SessionState state = state(handle);
        return state == null ? null : ShadowBroadcastSessionTest.start(state.configuration, ingestError(url, streamKey), duration);
    }

    @Implementation
    protected void stopImpl(long handle) {
        BroadcastCore.SessionState state = state(handle);
        if (state != null) {
            moveTo(state, BroadcastSession.State.DISCONNECTED);
        }
    }

    @Implementation
    protected boolean sendTimedMetadata(long handle, String metadata) {
        BroadcastCore.SessionState state = state(handle);
        return state != null && state.state == BroadcastSession.State.CONNECTED;
    }

    @Implementation
    protected void releaseImpl(long handle) {
        BroadcastCore.releaseSession(handle);
    }

    /** The state changes on the main thread, where the listener hears of it. */
    private void moveTo(BroadcastCore.SessionState state, BroadcastSession.State next) {
        BroadcastCore.post(() -> {
            if (state.state == next) {
                return;
            }
            state.state = next;
            Session.SessionListener listener = ((Session) realObject).listener;
            if (listener instanceof BroadcastSession.Listener) {
                ((BroadcastSession.Listener) listener).onStateChanged(next);
            }
        });
    }
}

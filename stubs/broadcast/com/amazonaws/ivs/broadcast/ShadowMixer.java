/*
 * Stand-in for the broadcast core's mixer natives declared in Mixer (see BroadcastCore): the
 * session's slots by name, and which slot each attached device is bound to. A transition sets the
 * slot to the desired state and completes after its duration on the main thread; nothing is drawn.
 */
package com.amazonaws.ivs.broadcast;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.function.Function;

@Implements(value = Mixer.class, isInAndroidSdk = false)
public class ShadowMixer {
    @RealObject
    private Mixer realObject;

    /** Runs op on the session's state under its lock, or gives unknown for a released session. */
    private static <T> T session(long sessionHandle, T unknown, Function<BroadcastCore.SessionState, T> op) {
        BroadcastCore.SessionState state = ShadowSession.state(sessionHandle);
        if (state == null) {
            return unknown;
        }
        synchronized (state) {
            return op.apply(state);
        }
    }

    @Implementation
    protected boolean bind(long sessionHandle, String deviceTag, String descriptorUrn, int type, String slot) {
        return session(sessionHandle, false, state -> {
            boolean known = state.slots.containsKey(slot) && state.devices.containsKey(deviceTag);
            if (known) {
                state.bindings.put(deviceTag, slot);
            }
            return known;
        });
    }

    @Implementation
    protected boolean unbind(long sessionHandle, String deviceTag) {
        return session(sessionHandle, false, state -> state.bindings.remove(deviceTag) != null);
    }

    @Implementation
    protected String getDeviceBinding(long sessionHandle, String deviceTag) {
        return session(sessionHandle, null, state -> state.bindings.get(deviceTag));
    }

    @Implementation
    protected boolean addSlot(long sessionHandle, BroadcastConfiguration.Mixer.Slot slot) {
        return session(sessionHandle, false,
                state -> state.slots.putIfAbsent(slot.getName(), new BroadcastConfiguration.Mixer.Slot(slot)) == null);
    }

    /** The devices bound to a removed slot are left unbound. */
    @Implementation
    protected boolean removeSlot(long sessionHandle, String slot) {
        return session(sessionHandle, false, state -> {
            state.bindings.values().removeIf(slot::equals);
            return state.slots.remove(slot) != null;
        });
    }

    @Implementation
    protected BroadcastConfiguration.Mixer.Slot[] getSlots(long sessionHandle) {
        return session(sessionHandle, new BroadcastConfiguration.Mixer.Slot[0], state -> state.slots.values().stream()
                .map(BroadcastConfiguration.Mixer.Slot::new).toArray(BroadcastConfiguration.Mixer.Slot[]::new));
    }

    /** The slot keeps its name; Mixer.onComplete runs once the duration has passed. */
    @Implementation
    protected boolean transition(long sessionHandle, String slotName, BroadcastConfiguration.Mixer.Slot desiredState, double duration, long transactionId) {
        BroadcastConfiguration.Mixer.Slot slot = new BroadcastConfiguration.Mixer.Slot(desiredState);
        slot.setName(slotName);
        if (!session(sessionHandle, false, state -> state.slots.replace(slotName, slot) != null)) {
            return false;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> ReflectionHelpers.callInstanceMethod(realObject, "onComplete",
                ClassParameter.from(long.class, transactionId)), (long) (duration * 1000));
        return true;
    }
}

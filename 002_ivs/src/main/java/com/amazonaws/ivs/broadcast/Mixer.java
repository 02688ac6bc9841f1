package com.amazonaws.ivs.broadcast;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A mixer is responsible for mixing all of the device layers together.
 *
 * Each Mixer has a collection of Mixer.Slots, which act as composite layers,
 * describing the layout and appearance for a collection of one or more device
 * layers. Devices are bound to a slot by Mixer bind calls, at which point they
 * are composited into a single layer.
 */
public class Mixer
{
    /**
     * Associates a Device with a Slot and schedules the Device for data dispatch to parent Session.
     * All binding operations must take place on the main thread.
     * @return True if the binding was scheduled, false otherwise.
     * @param device Device with source data to be piped to parent Session.
     * @param slot Name of <code>Slot</code> in this Mixer where a parent Session will map the Device.
     */
    public boolean bind(Device device, String slot) {
        // A null device throws, while an invalid slot name returns false. The thread is checked
        // only after both of these.
        if (device == null) {
            throw new IllegalArgumentException("Device cannot be null");
        }
        if (!BroadcastConfiguration.validateSlotName(slot))
            return false;

        checkThread.op(true);

        // The type is sent by ordinal, so reordering that enum changes the number passed.
        return bind(sessionHandle, device.getTag(), device.getDescriptor().urn, device.getDescriptor().type.ordinal(), slot);
    }

    /**
     * Removes the Device-to-mixer-slot mapping and stops data dispatch from the Device to the Session.
     * All unbind operations must take place on the main thread.
     * @return True if the unbinding was scheduled, false otherwise.
     * @param device Device to unbind from this Mixer.
     */
    public boolean unbind(Device device) {
        if (device == null) {
            throw new IllegalArgumentException("Device cannot be null");
        }
        checkThread.op(true);

        return unbind(sessionHandle, device.getTag());
    }

    /**
     * Gets the slot for the layer bound to the passed-in device, or null if device not bound to a slot.
     * @param device The Device to obtain the Slot for.
     */
    @Nullable
    public String getDeviceBinding(Device device) {
        if (device == null) {
            throw new IllegalArgumentException("Device cannot be null");
        }
        checkThread.op(false);

        return getDeviceBinding(sessionHandle, device.getTag());
    }

    /**
     * Returns an empty array, never null, for an invalid slot name or when native code returns
     * null.
     */
    private String[] getSlotBindings(String slot) {
        if (!BroadcastConfiguration.validateSlotName(slot))
            return new String[0];

        checkThread.op(false);

        String[] urns = getSlotBinding(sessionHandle, slot);
        if (urns == null) {
            urns = new String[0];
        }
        return urns;
    }

    /**
     * Transition a mixer slot from its current config to the desired config.
     * @param slotName Name of the Slot
     * @param desiredState Config for the Slot
     * @param duration The amount of time over which to animate/transition between the current and desired configs
     * @param onComplete Block to callback when the transition completes
     * @return True if the transition was scheduled, false otherwise.
     */
    public boolean transition(
            String slotName,
            BroadcastConfiguration.Mixer.Slot desiredState,
            double duration,
            @Nullable Runnable onComplete) {

        // Unlike bind, the thread is checked before the slot name.
        checkThread.op(true);
        if (!BroadcastConfiguration.validateSlotName(slotName))
            return false;

        // An id is consumed even without a callback. Ids start at 0 and increase, so each is
        // unique per mixer.
        long transactionId = this.transactionId.getAndIncrement();
        // The callback is stored before the native call, so a completion that arrives immediately
        // can still find it.
        if (onComplete != null) completion.put(transactionId, onComplete);

        return transition(sessionHandle, slotName, desiredState, duration, transactionId);
    }

    /**
     * Adds the supplied Slot to the mixer.
     * @param slot Configuration of the slot to apply
     * @return True if the slot was added, false otherwise.
     */
    public boolean addSlot(BroadcastConfiguration.Mixer.Slot slot) {
        checkThread.op(false);

        return addSlot(sessionHandle, slot);
    }

    /**
     * Removes the supplied Slot from the mixer.
     * @param slotName Name of the <code>Slot</code> in this Mixer
     * @return True if the slot was removed, false otherwise.
     */
    public boolean removeSlot(String slotName) {
        if (!BroadcastConfiguration.validateSlotName(slotName))
            return false;

        checkThread.op(false);

        return removeSlot(sessionHandle, slotName);
    }

    /**
     * Gets the list of slots for the mixer in config form.
     */
    public BroadcastConfiguration.Mixer.Slot[] getSlots() {
        checkThread.op(false);

        return getSlots(sessionHandle);
    }

    Mixer(long sessionHandle, TypedLambda<Boolean> checkThread)
    {
        this.sessionHandle = sessionHandle;
        this.checkThread = checkThread;
        this.transactionId = new AtomicLong(0);
        this.completion = new HashMap<>();
    }

    /**
     * Called from native code. Unknown ids are ignored, and a callback is removed after it runs,
     * so it fires at most once.
     */
    private void onComplete(long transactionId) {
        // NB: called from native code when a transition completes
        Runnable completion = this.completion.get(transactionId);
        if (completion != null) {
            completion.run();
            this.completion.remove(transactionId);
        }
    }

    /**
     * Later calls pass session handle 0 to native code.
     */
    void release() {
        checkThread.op(false);
        sessionHandle = 0;
    }

    private native boolean bind(long sessionHandle, String deviceTag, String descriptorUrn, int type, String slot);
    private native boolean unbind(long sessionHandle, String deviceTag);
    private native String getDeviceBinding(long sessionHandle, String deviceTag);
    private native String[] getSlotBinding(long sessionHandle, String slotUrn);
    private native boolean addSlot(long sessionHandle, BroadcastConfiguration.Mixer.Slot slot);
    private native boolean removeSlot(long sessionHandle, String slot);
    private native BroadcastConfiguration.Mixer.Slot[] getSlots(long sessionHandle);
    private native boolean transition(long sessionHandle, String slotName, BroadcastConfiguration.Mixer.Slot desiredState, double duration, long transactionId);

    private final TypedLambda<Boolean> checkThread;
    private final AtomicLong transactionId;
    private final HashMap<Long, Runnable> completion;
    private long sessionHandle;
}

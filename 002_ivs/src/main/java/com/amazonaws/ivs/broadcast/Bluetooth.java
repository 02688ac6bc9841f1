/*
 * Keeps one process-wide Bluetooth SCO audio link in step with device events, using only static
 * state: the device id being linked, a three-value connection state, a user opt-in flag and an
 * optional callback. startBluetoothSco must run first, because establishScoConnection returns at
 * once while the opt-in flag is false. Each connect attempt registers a receiver for SCO state
 * broadcasts and then calls AudioManager.startBluetoothSco. The receiver updates the state and
 * notifies the callback. An SCO error starts a chain of delayed checks on the main thread, which
 * ends in teardownScoConnection if the link never reaches CONNECTED.
 */
package com.amazonaws.ivs.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

public class Bluetooth {

    /**
     * Receiver of the current attempt; teardownScoConnection unregisters it and sets it back to
     * null.
     */
    private static BroadcastReceiver receiver = null;

    /**
     * Set by startBluetoothSco and cleared by stopBluetoothSco; while it is false, no device event
     * starts a connection.
     */
    private static boolean userRequestedScoOn = false;
    /**
     * Id of the device being linked, or null when there is none; disconnects are acted on only
     * when the id matches.
     */
    private static String currentDeviceId = null;

    static void onNewBluetoothDeviceDiscovered(@NonNull final Context context, @NonNull Device.Descriptor device) {
        Bluetooth.establishScoConnection(context, device.deviceId);
    }

    static void onBluetoothDeviceDisconnected(@NonNull Context context, @NonNull Device.Descriptor deviceDescriptor) {
        // A disconnect from any other device is ignored, so the current link stays up.
        if (deviceDescriptor.deviceId.equals(Bluetooth.currentDeviceId)) {
            teardownScoConnection(context);
            if (mCallback != null) {
                Logging.i("Bluetooth: device disconnected, so calling callback.");
                mCallback.onBluetoothScoDisconnected();
            }
        }
    }

    static void onBluetoothDeviceActivated(@NonNull final Context context, @NonNull final Device device) {
        establishScoConnection(context, device.getDescriptor().deviceId);
    }

    static void establishScoConnection(@NonNull Context context, @NonNull String deviceId) {
        if (!userRequestedScoOn) {
            return;
        }

        // A repeat event for a device that is already CONNECTED or CONNECTING does nothing; the
        // same id in the DISCONNECTED state falls through and retries.
        if (deviceId.equals(currentDeviceId)) {
            if (state == State.CONNECTED || state == State.CONNECTING) {
                return;
            }
        }

        // The previous link is torn down before the new id is stored, because teardown clears
        // currentDeviceId and would otherwise clear the new one.
        if (currentDeviceId != null) {
            Bluetooth.teardownScoConnection(context);
        }

        currentDeviceId = deviceId;
        // The state becomes CONNECTING before the receiver exists, so a second event for this id
        // during setup is stopped by the check above.
        state = State.CONNECTING;

        try {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // This local int shadows the static field, which is why each case assigns
                    // Bluetooth.state explicitly; -1 marks a missing extra and matches no case.
                    int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    Logging.i("Bluetooth: Bluetooth audio SCO changed to " + state);
                    switch (state) {
                        case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                            Bluetooth.state = State.CONNECTED;
                            if (mCallback != null) {
                                Logging.i("Bluetooth: connected state, so calling callback.");
                                mCallback.onBluetoothScoConnected();
                            }
                            break;
                        case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                            Bluetooth.state = State.CONNECTING;
                            break;
                        case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                            Bluetooth.state = State.DISCONNECTED;
                            if (mCallback != null) {
                                Logging.i("Bluetooth: disconnected state, so calling callback.");
                                mCallback.onBluetoothScoDisconnected();
                            }
                            break;
                        case AudioManager.SCO_AUDIO_STATE_ERROR:
                            // Each error posts a fresh check STATE_CHECK_RETRY_TIME (500 ms)
                            // later; the runnable keeps the application context for a later
                            // teardown.
                            if (context != null) {
                                mDelayedTeardownRunnable = new DelayedTeardownRunnable(context);
                                mHandler.postDelayed(mDelayedTeardownRunnable, Bluetooth.STATE_CHECK_RETRY_TIME);
                            }
                            break;
                    }
                }
            };

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            // The receiver is registered before startBluetoothSco, so broadcasts from this attempt
            // reach it.
            context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            Logging.w("Bluetooth: Attempting to establish bluetooth connection with " + deviceId);

            audioManager.startBluetoothSco();
        } catch (Exception e) {
            Logging.w("Bluetooth: Could not establish bluetooth connection with " + deviceId + ": " + e.toString());
            // The state returns to DISCONNECTED but currentDeviceId keeps the new id, so a later
            // event for that id passes the same-device check and tries again.
            state = State.DISCONNECTED;
        }

    }

    /*
     * Delayed check to see if we got into a bad state after a SCO error
     */
    private static DelayedTeardownRunnable mDelayedTeardownRunnable = null;
    /**
     * Bound to the main looper, so every delayed check runs on the main thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private static int mRetryCount = 0;
    private static final int MAX_RETRY_COUNT = 3;
    private static final long STATE_CHECK_RETRY_TIME = 500;

    /**
     * Runs each time a delayed check fires. While the state is not CONNECTED, it reposts itself
     * with a growing delay. The error posts the first check at 500 ms, and retries 1, 2 and 3 then
     * wait 1000, 1500 and 2000 ms. The fourth run finds mRetryCount at 3 and tears down, about 5 s
     * after the error. Reaching CONNECTED resets the count and drops the pending runnable.
     */
    private static void errorRetryCheck(@NonNull Context context, @NonNull DelayedTeardownRunnable request) {
        if (state != State.CONNECTED) {
            if (mRetryCount < MAX_RETRY_COUNT) {
                mRetryCount++;
                Logging.w("Bluetooth: still not CONNECTED after SCO error, retry attempt: " + mRetryCount);
                mHandler.postDelayed(request, STATE_CHECK_RETRY_TIME * (1 + mRetryCount));
            } else {
                Logging.w("Bluetooth: Exhausted retries after error. Tearing down SCO connection");
                Bluetooth.teardownScoConnection(context);
            }
        } else {
            mRetryCount = 0;
            mHandler.removeCallbacks(mDelayedTeardownRunnable);
            mDelayedTeardownRunnable = null;
        }
    }

    private static class DelayedTeardownRunnable implements Runnable {
        Context mContext;
        public DelayedTeardownRunnable(@NonNull Context c) {
            // Keeps the application context instead of the receiver's context that was passed in.
            mContext = c.getApplicationContext();
        }
        @Override
        public void run() {
            errorRetryCheck(mContext, this);
        }
    }

    static void teardownScoConnection(@NonNull Context context) {
        // Pending retry checks are cancelled before the guard, so they stop even when there is
        // nothing to tear down.
        mRetryCount = 0;
        mHandler.removeCallbacks(mDelayedTeardownRunnable);
        mDelayedTeardownRunnable = null;

        if (Bluetooth.currentDeviceId == null || Bluetooth.state == State.DISCONNECTED) {
            return;
        }

        // The id is saved for the log line before the field is cleared.
        String deviceId = Bluetooth.currentDeviceId;
        Bluetooth.currentDeviceId = null;
        Bluetooth.state = State.DISCONNECTED;
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        assert audioManager != null;
        Logging.w("Bluetooth: Tearing down bluetooth connection with " + deviceId);
        audioManager.stopBluetoothSco();
    }

    /**
     * Only routes audio over SCO and sets the opt-in flag; the link itself starts on the next
     * discovered or activated device event.
     */
    public static void startBluetoothSco(@NonNull Context context) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        assert audioManager != null;
        audioManager.setBluetoothScoOn(true);
        userRequestedScoOn = true;
    }

    public static void stopBluetoothSco(@NonNull Context context) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        assert audioManager != null;
        // Teardown runs while userRequestedScoOn is still true; the flag is cleared last, so later
        // device events no longer reconnect.
        Bluetooth.teardownScoConnection(context);
        audioManager.setBluetoothScoOn(false);
        userRequestedScoOn = false;
    }

    interface BluetoothScoConnectedCallback {
        void onBluetoothScoConnected();
        void onBluetoothScoDisconnected();
    }

    private static Bluetooth.BluetoothScoConnectedCallback mCallback;
    static void registerBluetoothScoConnectedCallback(BluetoothScoConnectedCallback callback) {
        // The first registration wins; any later callback is ignored until
        // deregisterBluetoothScoConnectedCallback clears the field.
        if (mCallback != null) {
            return;
        }
        Logging.i("Bluetooth: registerBluetoothScoConnectedCallback");
        mCallback = callback;
    }

    static void deregisterBluetoothScoConnectedCallback() {
        Logging.i("Bluetooth: deregisterBluetoothScoConnectedCallback");
        mCallback = null;
    }

    /**
     * Shared by the receiver, the retry check and the connect path; a DISCONNECTED value also
     * makes teardownScoConnection return early.
     */
    private static State state = State.DISCONNECTED;
    private enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
    }
}

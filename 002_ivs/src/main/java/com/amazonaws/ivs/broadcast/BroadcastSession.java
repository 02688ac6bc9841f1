package com.amazonaws.ivs.broadcast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Session that broadcasts a media stream to the IVS ingest, configured with
 * {@link BroadcastConfiguration} and {@link #setListener(Listener)}.
 * <p>
 * Use {@link #start(String, String)} to start the broadcast and {@link #stop()} to stop it.
 * <p>
 * All methods must be called on the thread on which the {@link BroadcastSession} instance was created.
 * A call from another thread stops the broadcast and reports a fatal {@link BroadcastException}
 * to {@link Listener#onError(BroadcastException)}, or throws it when no listener is set.
 */
public class BroadcastSession extends Session implements Releasable {

    static {
        // Runs once, when the class is first loaded, so the native library is present before any
        // native method here is called, including the static getVersion.
        Platform.loadBroadcastLibrary();
    }

    /**
     * State of the broadcast.
     */
    public enum State {
        /**
         * Broadcast is invalid.
         */
        INVALID,
        /**
         * Broadcast is disconnected.
         */
        DISCONNECTED,
        /**
         * Broadcast is in the process of connection.
         */
        CONNECTING,
        /**
         * Broadcast is connected.
         */
        CONNECTED,
        /**
         * Broadcast is in error.
         */
        ERROR
    }

    /**
     * State of the automatic retry logic.
     */
    public enum RetryState {
        NOT_RETRYING,
        WAITING_FOR_INTERNET,
        WAITING_FOR_BACKOFF_TIMER,
        RETRYING,
        SUCCESS,
        FAILURE
    }

    /**
     * Get current version of the SDK.
     *
     * @return Current version of the SDK.
     */
    @NonNull
    static public native String getVersion();

    /**
     * Get information about the build.
     *
     * @return Information about the build.
     */
    @NonNull
    static public String getBuildInfo() {
        // Always "stages" followed by a space and the build type, e.g. "stages release".
        return "stages" +
                ' ' + BuildConfig.BUILD_TYPE;
    }

    /**
     * Only onStateChanged and onError have to be implemented. Every other callback defaults to
     * doing nothing.
     */
    public static abstract class Listener extends SessionListener {

        @Override
        public void onAnalyticsEvent(@NonNull String name, @NonNull String properties) {}

        /**
         * Broadcast state was changed.
         *
         * @param state Broadcast state.
         */
        public abstract void onStateChanged(@NonNull State state);

        @Override
        public void onDeviceAdded(@NonNull Device.Descriptor descriptor) {}

        @Override
        public void onDeviceRemoved(@NonNull Device.Descriptor descriptor) {}

        /**
         * Broadcast session reported an error.
         *
         * @param exception Broadcast exception.
         */
        @Override
        public abstract void onError(@NonNull BroadcastException exception);

        /**
         * The quality of this broadcast.
         *
         * @param quality The broadcast quality.
         */
        @Deprecated
        public void onBroadcastQualityChanged(double quality) {
        }

        /**
         * The health of this broadcast.
         *
         * @param health The network health.
         */
        @Deprecated
        public void onNetworkHealthChanged(double health) {
        }

        /**
         * Invoked when the broadcast transmission statistics changed.
         *
         * @param statistics Transmission statistics.
         */
        public void onTransmissionStatsChanged(@Nullable TransmissionStats statistics) {
        }

        public void onRetryStateChanged(@NonNull BroadcastSession.RetryState state) {
        }
    }

    /**
     * A copy of the listener kept here, so checkCurrentThread can report wrong-thread errors.
     * setListener keeps it in step with the one passed to super.
     */
    private Listener listener;

    /**
     * BroadcastSession constructor.
     *
     * @param context       Application's context.
     * @param listener      Listener of broadcast session.
     * @param configuration Broadcast configuration.
     * @param descriptors   Devices to attach at start, may be null.
     */
    public BroadcastSession(@NonNull Context context, @Nullable Listener listener, @NonNull BroadcastConfiguration configuration, @Nullable Device.Descriptor[] descriptors) {
        super(context, listener);
        // Must come after super, which sets this.context.
        Analytics.setup(this.context);

        this.listener = listener;

        // The log level is passed to the native layer in lower case.
        this.handle = instantiate(context, context.getPackageName(), configuration, configuration.logLevel.toString().toLowerCase());
        // Runs even if instantiation failed.
        initMixer();

        // A failed instantiation only logs and does not throw. No devices are attached, no device
        // callbacks are set up, and a later start throws "Not ready".
        if (!isReady()) {
            Logging.e("JNI instantiation failed");
        } else {
            if (descriptors != null) {
                for (Device.Descriptor desc : descriptors) {
                    attachDevice(desc, null);
                }
            }
            initDeviceCallbacks();
        }
    }

    /**
     * Both copies are updated. Setting null makes wrong-thread calls throw instead of being
     * reported.
     */
    public void setListener(@Nullable Listener listener) {
        super.setListener(listener);
        this.listener = listener;
    }

    /**
     * Start a broadcast session with the provided stream.
     * <p>
     * Assert that the current thread is the one {@link BroadcastSession} was created on.
     *
     * @param streamUrl Ingest URL.
     * @param streamKey Stream key.
     *
     * @throws BroadcastException if this session isn't ready.
     */
    public void start(@NonNull String streamUrl, @NonNull String streamKey) {
        checkCurrentThread();

        Logging.d("BroadcastSession: start");
        // Not-ready is reported as a non-fatal ERROR_INVALID_STATE with code 0, and the native
        // start is never reached.
        if (!isReady()) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0, "Not ready", false);
        }
        startImpl(getHandle(), streamUrl, streamKey);
    }

    /**
     * Stop a broadcast session.
     * <p>
     * Assert that the current thread is the one {@link BroadcastSession} was created on.
     */
    public void stop() {
        checkCurrentThread();

        Logging.d("BroadcastSession: stop");
        // Unlike start, there is no readiness check here.
        stopImpl(getHandle());

    }

    /**
     * Runs a test to determine recommended video settings, for a duration of 8 seconds.
     * Results are delivered via the listener.
     *
     * @param url URL broadcast session will use (the URL you normally pass to start())
     * @param streamKey stream key broadcast session will use (the key you normally pass to start())
     * @param onNewResult listener that receives the test results.
     * @return BroadcastSessionTest object, may be null.
     */
    @Nullable
    public BroadcastSessionTest recommendedVideoSettings(@NonNull String url,
                                @NonNull String streamKey,
                                @NonNull TypedLambda<BroadcastSessionTest.Result> onNewResult)
    {
        checkCurrentThread();
        // Default test length is 8 seconds.
        return recommendedVideoSettings(url, streamKey, 8.0, onNewResult);
    }

    /**
     * See {@link #recommendedVideoSettings(String, String, TypedLambda)}.
     * <p>
     * @param url URL broadcast session will use (the URL you normally pass to start())
     * @param streamKey stream key broadcast session will use (the key you normally pass to start())
     * @param duration number of seconds to run the test in
     * @param onNewResult listener that receives the test results.
     * @return BroadcastSessionTest object, may be null.
     */
    @Nullable
    public BroadcastSessionTest recommendedVideoSettings(@NonNull String url,
                                @NonNull String streamKey,
                                double duration,
                                @NonNull TypedLambda<BroadcastSessionTest.Result> onNewResult)
    {
        checkCurrentThread();
        if (!isReady()) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0, "Not ready", false);
        }

        // The native layer may return null. In that case no listener is attached and null is
        // returned to the caller.
        BroadcastSessionTest liveTest = recommendedVideoSettingsImpl(handle, url, streamKey, duration);
        if (liveTest != null) {
            // Any result delivered before this line is dropped, because onNewResult ignores
            // results while no listener is set.
            liveTest.attachListener(onNewResult);
        }
        return liveTest;
    }

    /**
     * Sends timed metadata to the Amazon IVS ingest.
     *
     * @param metadata A string to attach to the stream.
     *
     * @return The result reported by the native layer.
     */
    public boolean sendTimedMetadata(@NonNull String metadata) {
        checkCurrentThread();
        return sendTimedMetadata(getHandle(), metadata);
    }

    @Override
    synchronized void checkCurrentThread(boolean allowExecutorThread) {
        long threadId = Thread.currentThread().getId();
        // Passes only on the creating thread, or on the executor thread when allowExecutorThread
        // is true.
        if (threadId != targetThreadId && (!allowExecutorThread || threadId != executorThreadId)) {
            // Called from a foreign thread: stop the broadcast and report the error
            if (isReady(handle)) {
                stopImpl(handle);
            }

            // Always fatal, with code 0 and uid UNKNOWN_UID.
            BroadcastException exception = new BroadcastException(
                    "BroadcastSession",
                    ErrorType.ERROR_WRONG_THREAD,
                    0,
                    "Broadcast API called from a thread other than the one it was created on",
                    true
            );

            // With a listener set, the error is reported and nothing is thrown.
            if (listener != null) {
                listener.onError(exception);
            } else {
                throw exception;
            }
        }
    }

    private native void startImpl(long handle, String streamUrl, String streamKey);
    private native void stopImpl(long handle);
    private native long instantiate(
            Context appContext,
            String appPackageName,
            BroadcastConfiguration config,
            String logLeveString
    );
    private native BroadcastSessionTest recommendedVideoSettingsImpl(
            long handle,
            String url,
            String streamKey,
            double duration
    );
    private native boolean sendTimedMetadata(long handle, String metadata);
    @Override
    native void releaseImpl(long handle);
}

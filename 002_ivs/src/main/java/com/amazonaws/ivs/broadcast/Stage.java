package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@RequiresApi(api = Build.VERSION_CODES.P)
public class Stage implements Releasable {
    static {
        // The native library must be loaded before any native method of this class runs.
        Platform.loadBroadcastLibrary();
    }

    /**
     * Indicates the connection state for the user device to a Stage
     */
    public enum ConnectionState {
        /**
         * The user is not connected to a Stage
         */
        DISCONNECTED,
        /**
         * The user device is connecting to a Stage
         */
        CONNECTING,
        /**
         * The user device is connected to a Stage
         */
        CONNECTED
    }

    /**
     * Indicates the state of streaming to a Stage
     */
    public enum PublishState {
        /**
         * Participant is not streaming
         */
        NOT_PUBLISHED,
        /**
         * Participant attempted to stream and validating their stream capabilities for the Stage
         */
        ATTEMPTING_PUBLISH,
        /**
         * Stage Participant has been publishing to the Stage
         */
        PUBLISHED
    }

    /**
     * Indicates the state for a current subscription established towards
     * another participant in a Stage
     */
    public enum SubscribeState {
        /**
         * Subscription is not established, data will not be received
         */
        NOT_SUBSCRIBED,
        /**
         * Subscription establishment to another participant in the stage is occurring
         */
        ATTEMPTING_SUBSCRIBE,
        /**
         * Subscription is established correctly and data can be received
         */
        SUBSCRIBED
    }

    /**
     * Indicates the media types for a participant's stream(s)
     */
    public enum SubscribeType {
        NONE,
        AUDIO_ONLY,
        AUDIO_VIDEO
    }

    /**
     * Interface for a {@link Stage} strategy
     * <p>
     * Strategy is responsible for managing the interactions made in a {@link Stage}:
     * <p>
     * {@link Stage.Strategy#shouldSubscribeToParticipant(Stage, ParticipantInfo)}: Indicates the types of media a participant will receive from the Stage.
     * <p>
     * {@link Stage.Strategy#shouldPublishFromParticipant(Stage, ParticipantInfo)}: Indicates if a participant is able to publish content to the Stage.
     * <p>
     * {@link Stage.Strategy#stageStreamsToPublishForParticipant(Stage, ParticipantInfo)}: Indicates which LocalStageStreams a particular participant should publish.
     * <p>
     * {@link Stage.Strategy#preferredLayerForStream(Stage, ParticipantInfo, RemoteStageStream)}: Notifies the Stage of a preferred layer to be received for the provided RemoteStageStream
     * <p>
     * {@link Stage.Strategy#subscribeConfigrationForParticipant(Stage, ParticipantInfo)}: Indicates target latency mode and max latency of remote participants
     */
    public interface Strategy {
        /**
         * Indicates the types of media a participant will receive from the Stage.
         *
         * @param stage           The stage.
         * @param participantInfo The participantInfo.
         * @return The SubscribeType of the participantInfo
         */
        @NonNull
        SubscribeType shouldSubscribeToParticipant(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo);

        /**
         * Indicates whether a participant is able to publish content to the Stage.
         *
         * @param stage           The stage.
         * @param participantInfo The participantInfo.
         * @return True or False depending if the ParticipantInfo can publish within the stage
         */
        boolean shouldPublishFromParticipant(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo);

        /**
         * Indicates which {@link LocalStageStream}s a particular participant should publish.
         *
         * @param stage           The stage.
         * @param participantInfo The participantInfo
         * @return A list of LocalStageStreams which will be published to Stage
         */
        @NonNull
        List<LocalStageStream> stageStreamsToPublishForParticipant(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo);

        /**
         * Notifies Stage of a preferred layer to be received for the provided RemoteStageStream
         * <p>
         * A non-empty label in the returned {@code Layer} selects that specific layer; an empty label
         * leaves the selection to the default behaviour.
         *
         * @param stage           The stage.
         * @param participantInfo The participantInfo.
         * @param stream          The RemoteStageStream
         * @return The preferred layer, by default the Stage's default layer
         */
        @Nullable
        default RemoteStageStream.Layer preferredLayerForStream(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo, @NonNull RemoteStageStream stream) {
            // The default layer comes from the native side.
            return stage.getDefaultLayerImpl();
        }

        /**
         * Allows control configuration value of target latency mode and max latency of remote participants
         *
         * @param stage           The stage.
         * @param participantInfo The participantInfo.
         * @return the configuration the app wishes to subscribe to for the supplied participant info
         */
        default SubscribeConfiguration subscribeConfigrationForParticipant(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo) {
            // By default every participant gets a fresh default SubscribeConfiguration.
            return new SubscribeConfiguration();
        }
    }


    /**
     * These are static, so all Stage instances share one main-thread handler and one cleanup task.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Runnable mainCleanRunnable = Stage::cleanupOnMainThread;

    private static void callCleanupOnMainThread() {
        // Coalesce pending cleanup requests into a single one
        mainHandler.removeCallbacks(mainCleanRunnable);
        // Removing before posting leaves at most one cleanup pending, however many requests
        // arrive.
        mainHandler.post(mainCleanRunnable);
    }


    private static final String TAG = "Stage";
    private final Handler handler;
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    private final SessionWrapper session;
    private final Map<String, StageParticipant> participantsMap;
    private Strategy strategy;
    private final List<StageRenderer> renderers;
    private final String token;
    private final StageAudioManager stageAudioManager;
    private long handle;
    private final AtomicBoolean closed;

    /**
     * This is set on the first video stream seen and never cleared.
     */
    private boolean isSubscribeControlCheckDone = false;

    /**
     * Initialize the {@link Stage} with needed data to join one
     *
     * @param context  Application context
     * @param token    Token which is generated by your server containing the
     *                 relevant Stage data and user capabilities
     * @param strategy Strategy that will define your streaming experience
     */
    public Stage(@NonNull final Context context, @NonNull final String token, @NonNull final Strategy strategy) {
        Analytics.setup(context);
        // An async handler's messages are not held back by synchronization barriers on the main
        // looper.
        this.handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Handler.
                createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
        this.closed = new AtomicBoolean();
        this.stageAudioManager = StageAudioManager.getInstance(context);
        // The Stage is registered with the shared audio manager before the native instance exists.
        this.stageAudioManager.registerStageObject(this);

        // NOTE: using default configuration values
        StageConfiguration config = new StageConfiguration();
        final BroadcastConfiguration.LogLevel logLevel = BroadcastConfiguration.LogLevel.DEBUG;
        Logging.setLogLevel(logLevel.systemLogLevel());
        // The log level is always DEBUG. The returned handle is shared with the session, and zero
        // later marks a released Stage.
        handle = instantiate(context, context.getPackageName(), config, logLevel.toString().toLowerCase());
        this.participantsMap = new HashMap<>();
        this.session = new SessionWrapper(context, handle);
        this.renderers = new ArrayList<>();
        this.token = token;
        this.strategy = strategy;
        session.initMixer();
        session.initDeviceCallbacks();
    }

    /**
     * Enables or disables voice communication mode
     *
     * @param enableVoiceCommunication Whether to enable or disable voice communication
     */
    void setVoiceCommunication(boolean enableVoiceCommunication) {
        setVoiceCommunicationImpl(handle, enableVoiceCommunication);
    }

    /**
     * Passes a change of the audio routes on to the native stage
     *
     * @param _audioRouteInfos List of audio routes
     */
    void audioRouteChanged(AudioRouteInfo[] _audioRouteInfos) {
        audioRouteChangedImpl(handle, _audioRouteInfos);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // A non-zero handle means release() has not completed its handler task.
            if (handle != 0) {
                Logging.e("Stage not released, releasing from finalizer");
                release();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Attempts to join the Stage with the user token which provides the information needed to authenticate and connect with the Stage.
     * <p>
     * Joining the Stage is where you will also publish (if enabled with the token) to the Stage.
     * <p>
     * LocalStageStream's that have been added to the Stage (through the Strategy) will be published (if enabled in the token).
     * <p>
     * To interact with the video/audio streams, please see specific functions within the LocalStageStream object or its subclasses.
     * Functions are provided to mute (helpful for creating UI to "Mute"/"Unmute" users).
     * <p>
     * For setting audio/video configurations, please refer to the StageStreamConfiguration object or its relevant subclasses
     * <p>
     * Note: This method will throw an exception if join fails
     *
     * @throws BroadcastException Will throw if Stage has been released already
     */
    public void join() throws BroadcastException {
        // join must be called on the handler's thread (the main looper). Unlike the other public
        // methods, it throws ERROR_WRONG_THREAD instead of posting.
        verifyOnHandler();
        if (handle == 0) {
            throw new BroadcastException(TAG, ErrorType.ERROR_INVALID_STATE, -1, "Calling join after Stage is destroyed", true);
        }
        Logging.d("Stage: Join");
        joinImpl(handle, token);
        // The audio manager is told only after the native join returned without throwing.
        stageAudioManager.onJoinStarted(this);
    }

    /**
     * Leaves the Stage. The corresponding Stage callbacks will be called when calling leave.
     */
    public void leave() {
        // After release, the error goes to renderers through onError instead of being thrown.
        runOnHandlerIfNeeded(() -> {
            if (handle == 0) {
                onError(new BroadcastException(TAG, ErrorType.ERROR_INVALID_STATE, -1, "Calling leave after Stage is destroyed", true));
                return;
            }
            Logging.d("Stage: Leave");
            leaveImpl(handle);
        });
    }

    /**
     * Adds a StageRenderer to the Stage
     *
     * @param renderer The StageRenderer to add
     */
    public void addRenderer(StageRenderer renderer) {
        runOnHandlerIfNeeded(() -> {
            // The state is replayed before the renderer is added. Both steps run on the handler
            // thread, so no live callback can arrive between them.
            getNewRendererUpToSpeed(renderer);
            renderers.add(renderer);
        });
    }

    /**
     * Removes a StageRenderer from the Stage
     *
     * @param renderer The StageRenderer to remove
     */
    public void removeRenderer(StageRenderer renderer) {
        runOnHandlerIfNeeded(() -> renderers.remove(renderer));
    }

    /**
     * Method to replace the current Strategy of a {@link Stage}
     * <p>
     * Replacing a {@link Stage} Strategy will trigger a refresh
     *
     * @param strategy The new strategy which will be used by {@link Stage}
     */
    public void replaceStrategy(Strategy strategy) {
        runOnHandlerIfNeeded(() -> {
            this.strategy = strategy;
            refreshStrategyInternal();
        });
    }

    /**
     * Refresh will check for changes in {@link Stage.Strategy}
     */
    public void refreshStrategy() {
        runOnHandlerIfNeeded(this::refreshStrategyInternal);
    }

    private void getNewRendererUpToSpeed(StageRenderer renderer) {
        // While disconnected there is nothing to replay, and the renderer only gets future events.
        if (this.connectionState == ConnectionState.DISCONNECTED) {
            return;
        }

        // A replayed state never carries an error.
        renderer.onConnectionStateChanged(this, this.connectionState, null);

        for (final Map.Entry<String, StageParticipant> t : this.participantsMap.entrySet()) {
            StageParticipant s = t.getValue();
            renderer.onParticipantJoined(this, s.info);
            renderer.onParticipantPublishStateChanged(this, s.info, s.publishState);
            // The subscribe state is replayed only for remote participants.
            if (!s.info.isLocal) {
                renderer.onParticipantSubscribeStateChanged(this, s.info, s.subscribeState);
            }

            if (!s.streams.isEmpty()) {
                renderer.onStreamsAdded(this, s.info, s.streams);
            }
        }

    }

    private void refreshStrategyInternal() {
        verifyOnHandler();
        Logging.d("Stage: refreshStrategy");

        if (this.strategy == null) {
            return;
        }

        for (final Map.Entry<String, StageParticipant> t : this.participantsMap.entrySet()) {
            StageParticipant s = t.getValue();

            // getLocalParticipant throws if the local participant has not joined. With an empty
            // map the loop body never runs, so a refresh before joining is a no-op.
            if (this.getLocalParticipant().canSubscribe() && !s.info.isLocal) {
                s.desiredSubscribeType = this.strategy.shouldSubscribeToParticipant(this, s.info);
                this.updateSubscribeStateIfNecessary(s);
            }

            // Only the local participant's entry drives publishing. Publish or unpublish is
            // requested before the stream list is updated. onJoinedStage does the reverse order.
            if (this.getLocalParticipant().canPublish() && s.info.isLocal) {
                final boolean wantsPublish = this.strategy.shouldPublishFromParticipant(this, s.info);
                if (wantsPublish) {
                    Logging.d("Stage: refreshStrategy - publish");
                    this.publishImpl(this.handle);
                } else {
                    Logging.d("Stage: refreshStrategy - unpublish");
                    this.unpublishImpl(this.handle);
                }
                List<LocalStageStream> streamsToPublish =
                        this.strategy.stageStreamsToPublishForParticipant(this, s.info);
                // A null list is treated as empty, which detaches every currently published
                // stream.
                if (streamsToPublish == null) {
                    streamsToPublish = new ArrayList<>();
                }
                this.updateStreamsToPublish(s, streamsToPublish);
            }
        }
    }

    /**
     * This is true only when the strategy's own class declares the public method. An inherited
     * default or a superclass override gives false.
     */
    private boolean isStrategyMethodImplemented(Strategy strategy, String methodName, Class<?>... strategyVarArgs) {
        try {
            Class<? extends Strategy> clazz = strategy.getClass();
            Method m = clazz.getMethod(methodName, strategyVarArgs);
            return m.getDeclaringClass().equals(clazz);

        } catch (NoSuchMethodException error) {
            Logging.e("Strategy doesn't implement " + methodName + error.toString());
            return false;
        }
    }

    @Override
    public void release() {
        // compareAndSet makes release run once. A second call is a no-op even if the first one's
        // handler task has not run yet.
        if (this.closed.compareAndSet(false, true)) {
            runOnHandlerIfNeeded(() -> {
                Logging.d("Stage: release");
                this.stageAudioManager.deregisterStageObject(this);
                this.session.release();
                // A zero handle is what join, leave and the finalizer test for "released". It is
                // set last, after the session is released.
                handle = 0;
            });
        }
    }

    void debugSimulateReassignment(String id, String node) {
        // The exception is built on the caller's thread even if it is never used.
        BroadcastException exception = new BroadcastException(TAG, ErrorType.ERROR_INVALID_STATE, -1, "Calling forceNode after Stage is destroyed", true);
        runOnHandlerIfNeeded(() -> {
            if (handle == 0) {
                onError(exception);
                return;
            }
            Logging.d("Stage: forceNode participantId=" + id + ",node=" + node);
            Stage.this.debugSimulateReassignmentImpl(handle, id, node);
        });
    }

    private native long instantiate(Context context,
                                    String pkg,
                                    StageConfiguration configuration,
                                    String logLevel);

    private native void joinImpl(long handle, String token) throws BroadcastException;

    private native void leaveImpl(long handle);

    private native boolean publishImpl(long handle);

    private native boolean subscribeImpl(long handle, String identifier);

    private native void unpublishImpl(long handle);

    private native void unsubscribeImpl(long handle, String identifier);

    private native void pauseVideoImpl(long handle, String identifier);

    private native void resumeVideoImpl(long handle, String identifier);

    private native void debugSimulateReassignmentImpl(long handle, String id, String node);

    private static native void cleanupOnMainThread();

    private void initAudio() {
        this.stageAudioManager.initStageAudio(this);
    }

    private native void setVoiceCommunicationImpl(long handle, boolean enableVoiceCommunication);

    private native void audioRouteChangedImpl(long handle, AudioRouteInfo[] _audioRouteInfos);

    private native void setSubscribeConfigurationImpl(long handle, String identifier, SubscribeConfiguration config);

    private native void onSourceMediaChangedImpl(long handle, boolean hasAudio, boolean hasVideo);

    private native void onLayerChangeListenerAddedImpl(long handle);

    private native void selectLayerImpl(long handle, String identifier, String label);

    private native RemoteStageStream.Layer getDefaultLayerImpl();

    // Callback from stage thread
    private void onConnectionStateChanged(ConnectionState state, BroadcastException error) {
        handler.post(() -> {
            Logging.d("Stage: onConnectionStateChanged " + state.name());

            // Teardown runs before the no-change check, so a repeated DISCONNECTED still clears
            // participants. Renderers get onParticipantLeft and onStreamsRemoved before the new
            // connection state.
            if (state == ConnectionState.DISCONNECTED) {
                unwrapAllAttachedEntities();
            }

            // Don't notify renderers if no change
            if (this.connectionState == state && error == null) {
                return;
            }

            this.connectionState = state;

            for (StageRenderer renderer : this.renderers) {
                renderer.onConnectionStateChanged(this, state, error);
            }
        });
    }

    // Callback from stage thread
    private void onJoinedStage(ParticipantInfo info) {
        handler.post(() -> {
            Logging.d("Stage: onJoinedStage " + info.participantId);
            if (this.connectionState != ConnectionState.CONNECTED) {
                return; // event should be from an already disconnected stage
            }
            assert !this.participantsMap.containsKey(info.participantId);

            assert info.isLocal;

            StageParticipant localParticipant = new StageParticipant(info);
            this.participantsMap.put(info.participantId, localParticipant);

            // With no strategy, the participant is still recorded, but renderers are not told and
            // nothing is published.
            if (this.strategy == null) {
                return;
            }

            for (StageRenderer renderer : this.renderers) {
                renderer.onParticipantJoined(this, info);
            }

            if (localParticipant.canPublish() && this.strategy.shouldPublishFromParticipant(this,
                    localParticipant.info)) {

                List<LocalStageStream> streamsToPublish = this.strategy.stageStreamsToPublishForParticipant(this,
                        localParticipant.info);

                if (streamsToPublish == null) {
                    streamsToPublish = new ArrayList<>();
                }

                updateStreamsToPublish(localParticipant, streamsToPublish);

                Logging.d("Stage: onJoinedStage publish");
                publishImpl(handle);
            }
        });
    }

    // Callback from stage thread
    private void onLocalParticipantMuted(ParticipantInfo info, boolean audiomuted, boolean videoMuted) {
        handler.post(() -> {
            Logging.d("Stage: onParticipantMuted " + info.participantId
                    + "audioMuted=" + audiomuted + ",videoMuted=" + videoMuted);
            if (this.connectionState != ConnectionState.CONNECTED) {
                return; // event should be from an already disconnected stage
            }
            StageParticipant localParticipant = this.getLocalParticipant();
            emitStreamMutedChangeIfNecessary(localParticipant, audiomuted, videoMuted);
        });
    }

    // Callback from stage thread
    private void onParticipantJoined(ParticipantInfo info) {
        handler.post(() -> {
            Logging.d("Stage: onParticipantJoined " + info.participantId);
            if (this.connectionState != ConnectionState.CONNECTED) {
                return; // event should be from an already disconnected stage
            }
            assert !this.participantsMap.containsKey(info.participantId);

            StageParticipant participant = new StageParticipant(info);
            this.participantsMap.put(info.participantId, participant);

            if (this.strategy == null) {
                return;
            }

            for (StageRenderer renderer : this.renderers) {
                renderer.onParticipantJoined(this, info);
            }

            // Only the wish is recorded here. The actual subscribe happens once this participant
            // reports PUBLISHED. This throws if no local participant is in the map.
            if (this.getLocalParticipant().canSubscribe()) {
                participant.desiredSubscribeType = this.strategy.shouldSubscribeToParticipant(this, participant.info);
            }
        });
    }

    // Callback from stage thread
    private void onParticipantLeft(String participantId) {
        handler.post(() -> {
            Logging.d("Stage: onParticipantLeft " + participantId);
            if (this.connectionState != ConnectionState.CONNECTED) {
                return; // event should be from an already disconnected stage
            }
            StageParticipant localParticipant = this.participantsMap.get(participantId);

            if (localParticipant == null) {
                return; // already clean up before left
            }
            participantLeftCleanUp(localParticipant);
            // Cleanup runs before removal, so renderers receive the participant's final callbacks
            // first.
            this.participantsMap.remove(participantId);
        });
    }

    // Callback from stage thread
    private void onStreamsAdded(String participantId, StageStream[] streams) {
        handler.post(() -> {
            Logging.d("Stage: onStreamsAdded " + participantId);
            if (this.connectionState != ConnectionState.CONNECTED) {
                return; // event should be from an already disconnected stage
            }

            StageParticipant participant = this.participantsMap.get(participantId);

            if (participant == null) {
                return; // sanity check
            }

            // Muted flags are applied before renderers see the streams, so the first
            // onStreamsAdded already shows the right muted state.
            for (StageStream stream : streams) {
                if (stream instanceof AudioStageStream &&
                        participant.audioMuted) {
                    stream.setMutedInternal(true);
                }
                if (stream instanceof ImageStageStream &&
                        participant.videoStopped) {
                    stream.setMutedInternal(true);
                }
            }
            participant.streams.addAll(Arrays.asList(streams));

            List<StageStream> streamsList = Arrays.asList(streams);
            final List<StageStream> unmodifiableList =
                    java.util.Collections.unmodifiableList(streamsList);
            for (StageRenderer renderer : this.renderers) {
                renderer.onStreamsAdded(this, participant.info, unmodifiableList);
            }

            // All of the participant's video streams are walked, not only the ones just added, so
            // existing streams get a layer re-selected too.
            for (StageStream stream : participant.streams) {
                if (stream instanceof ImageStageStream) {
                    ImageStageStream imageStream = (ImageStageStream) stream;

                    RemoteStageStream.Layer preferredLayer =
                            this.strategy.preferredLayerForStream(this, participant.info, imageStream);

                    // Checked only once, for the first video stream
                    if (!this.isSubscribeControlCheckDone) {
                        this.isSubscribeControlCheckDone = true;
                        if (preferredLayer == null || !preferredLayer.label.isEmpty()) {
                            this.onLayerChangeListenerAddedImpl(this.handle);
                        }
                    }
                    // A null layer is sent as an empty label, which leaves the choice to the
                    // default behaviour.
                    final String layerLabel = preferredLayer == null ? "" : preferredLayer.label;
                    this.selectLayerImpl(this.handle, participant.info.participantId, layerLabel);
                }
            }
        });
    }

    // Callback from stage thread
    private void onStreamsRemoved(String participantId, StageStream[] streams) {
        handler.post(() -> {
            Logging.d("Stage: onStreamsRemoved " + participantId);
            if (this.connectionState != ConnectionState.CONNECTED) {
                return; // event should be from an already disconnected stage
            }

            StageParticipant participant = this.participantsMap.get(participantId);

            if (participant == null) {
                return; // sanity check
            }

            List<StageStream> streamsList = Arrays.asList(streams);
            participant.streams.removeAll(streamsList);
            removeStreams(participant.info, streamsList);
        });
    }

    // Callback from stage thread
    private void onPublishStateChanged(PublishState state) {
        handler.post(() -> {
            Logging.d("Stage: onPublishStateChanged " + state.name());
            if (this.connectionState != ConnectionState.CONNECTED) {
                return; // event should be from an already disconnected stage
            }
            StageParticipant localParticipant = this.getLocalParticipant();

            // Configurations are re-applied only on PUBLISHED. Each one is written back to itself
            // for every local audio and image stream.
            if (state == PublishState.PUBLISHED) {
                for (StageStream stream : localParticipant.streams) {
                    if (stream instanceof ImageLocalStageStream) {
                        ImageLocalStageStream imageStream = (ImageLocalStageStream) stream;
                        imageStream.setVideoConfiguration(imageStream.getVideoConfiguration());
                    } else if (stream instanceof AudioLocalStageStream) {
                        AudioLocalStageStream audioStream = (AudioLocalStageStream) stream;
                        audioStream.setAudioConfiguration(audioStream.getAudioConfiguration());
                    }
                }
            }

            emitPublishStateChangeIfNecessary(localParticipant, state);
        });
    }

    // Callback from stage thread
    private void onParticipantStateChanged(String participantId, PublishState state, boolean audioMuted, boolean videoMuted) {
        handler.post(() -> {
            Logging.d("Stage: onParticipantStateChanged " + participantId
                    + " to " + state.name() + " with {audioMuted = " + audioMuted + " videoStopped = " + videoMuted + " }");
            if (this.connectionState != ConnectionState.CONNECTED) {
                return; // event should be from an already disconnected stage
            }
            StageParticipant participant = this.participantsMap.get(participantId);

            if (participant == null) {
                return; // sanity check
            }

            emitPublishStateChangeIfNecessary(participant, state);
            emitStreamMutedChangeIfNecessary(participant, audioMuted, videoMuted);
            updateSubscribeStateIfNecessary(participant);
        });
    }

    // Callback from stage thread
    private void onParticipantSubscribeStateChanged(String participantId, SubscribeState state) {
        handler.post(() -> {
            Logging.d("Stage: onParticipantSubscribeStateChanged " + participantId
                    + " to " + state.name());

            if (this.connectionState != ConnectionState.CONNECTED) {
                return; // event should be from an already disconnected stage
            }
            StageParticipant participant = this.participantsMap.get(participantId);

            if (participant == null) {
                return; // sanity check
            }
            participant.subscribeState = state;
            for (final StageRenderer renderer : this.renderers) {
                renderer.onParticipantSubscribeStateChanged(this, participant.info, state);
            }
        });
    }

    // Callback from stage thread
    private void onRTCStats(String participantID, boolean audio, Map<String, Map<String, String>> statsMap) {
        handler.post(() -> {
            Logging.d("Stage: onRTCStats " + participantID);
            StageParticipant participant = this.participantsMap.get(participantID);
            if (participant == null) {
                return;
            }
            for (StageStream stream : participant.streams) {
                // The audio flag picks which stream type receives the stats. Stats callbacks do
                // not check the connection state.
                if (stream.getStreamType() == StageStream.Type.AUDIO && audio) {
                    stream.processRTCStats(statsMap);
                } else if (stream.getStreamType() == StageStream.Type.VIDEO && !audio) {
                    stream.processRTCStats(statsMap);
                }
            }
        });
    }

    // Callback from stage thread
    private void onLocalAudioStats(String participantID, LocalAudioStats localAudioStats) {
        handler.post(() -> {
            Logging.d("Stage: onLocalAudioStats " + participantID);
            StageParticipant participant = this.participantsMap.get(participantID);
            // Local stats go only to the local participant, and remote stats only to non-local
            // participants.
            if (participant == null || !participant.info.isLocal) {
                return;
            }
            for (StageStream stream : participant.streams) {
                if (stream.getStreamType() == StageStream.Type.AUDIO) {
                    stream.processLocalAudioStats(localAudioStats);
                }
            }
        });
    }

    // Callback from stage thread
    private void onLocalVideoStats(String participantID, LocalVideoStats[] videoStats) {
        handler.post(() -> {
            Logging.d("Stage: onLocalVideoStats " + participantID);
            StageParticipant participant = this.participantsMap.get(participantID);
            if (participant == null || !participant.info.isLocal) {
                return;
            }
            for (StageStream stream : participant.streams) {
                if (stream.getStreamType() == StageStream.Type.VIDEO) {
                    // All video stats arrive as one fixed-size list view over the array.
                    stream.processLocalVideoStats(Arrays.asList(videoStats));
                }
            }
        });
    }

    // Callback from stage thread
    private void onRemoteAudioStats(String participantID, RemoteAudioStats remoteAudioStats) {
        handler.post(() -> {
            Logging.d("Stage: onRemoteAudioStats " + participantID);
            StageParticipant participant = this.participantsMap.get(participantID);
            if (participant == null || participant.info.isLocal) {
                return;
            }
            for (StageStream stream : participant.streams) {
                if (stream.getStreamType() == StageStream.Type.AUDIO) {
                    stream.processRemoteAudioStats(remoteAudioStats);
                }
            }
        });
    }

    // Callback from stage thread
    private void onRemoteVideoStats(String participantID, RemoteVideoStats remoteVideoStats) {
        handler.post(() -> {
            Logging.d("Stage: onRemoteVideoStats " + participantID);
            StageParticipant participant = this.participantsMap.get(participantID);
            if (participant == null || participant.info.isLocal) {
                return;
            }
            for (StageStream stream : participant.streams) {
                if (stream.getStreamType() == StageStream.Type.VIDEO) {
                    stream.processRemoteVideoStats(remoteVideoStats);
                }
            }
        });
    }

    // Callback from stage thread
    private void onStreamLayersChanged(String id, RemoteStageStream.Layer[] layers) {
        handler.post(() -> {
            Logging.d("Stage: onStreamLayersChanged " + id);

            if (this.connectionState != ConnectionState.CONNECTED) {
                return; // event should be from an already disconnected stage
            }

            StageParticipant participant = this.participantsMap.get(id);
            if (participant == null || participant.info.isLocal) {
                return;
            }
            for (StageStream stream : participant.streams) {
                if (stream instanceof ImageStageStream) {
                    ImageStageStream imageStageStream = (ImageStageStream) stream;
                    // Renderers see the new layer list before the stream's own copy is changed.
                    // Then the strategy is asked for a layer again.
                    List<RemoteStageStream.Layer> layersList = Arrays.asList(layers);
                    final List<RemoteStageStream.Layer> unmodifiableList = Collections.unmodifiableList(layersList);
                    for (StageRenderer renderer : this.renderers) {
                        renderer.onStreamLayersChanged(this,
                                participant.info,
                                imageStageStream,
                                unmodifiableList
                        );
                    }
                    imageStageStream.changeLayers(unmodifiableList);

                    // whenever layer list changes, let's try to re-select a layer
                    RemoteStageStream.Layer preferredLayer =
                            this.strategy.preferredLayerForStream(this, participant.info, imageStageStream);

                    final String layerLabel = preferredLayer == null ? "" : preferredLayer.label;
                    this.selectLayerImpl(this.handle, participant.info.participantId, layerLabel);
                }
            }
        });
    }

    // Callback from stage thread
    private void onStreamLayerSelected(String id, RemoteStageStream.Layer selectedLayer,
                                       RemoteStageStream.LayerSelectedReason reason) {
        handler.post(() -> {
            Logging.d("Stage: onStreamLayerSelected " + id);
            if (this.connectionState != ConnectionState.CONNECTED) {
                return; // event should be from an already disconnected stage
            }

            StageParticipant participant = this.participantsMap.get(id);
            if (participant == null || participant.info.isLocal) {
                return;
            }
            for (StageStream s : participant.streams) {
                if (s instanceof ImageStageStream) {
                    ImageStageStream imageStageStream = (ImageStageStream) s;
                    // Renderers are notified before the stream records the selection.
                    for (StageRenderer r : this.renderers) {
                        r.onStreamLayerSelected(this, participant.info, imageStageStream, selectedLayer, reason);
                    }
                    imageStageStream.selectLayer(selectedLayer, reason);
                }
            }
        });
    }

    // Callback from stage thread
    private void onStreamAdaptionChanged(String id, boolean adaption) {
        handler.post(() -> {
            Logging.d("Stage: onStreamAdaptionChanged " + id);
            if (this.connectionState != ConnectionState.CONNECTED) {
                return; // event should be from an already disconnected stage
            }

            StageParticipant participant = this.participantsMap.get(id);
            if (participant == null || participant.info.isLocal) {
                return;
            }

            for (StageStream s : participant.streams) {
                if (s instanceof ImageStageStream) {
                    ImageStageStream imageStageStream = (ImageStageStream) s;
                    for (StageRenderer r : this.renderers) {
                        r.onStreamAdaptionChanged(this, participant.info, imageStageStream, adaption);
                    }
                    imageStageStream.changeAdaption(adaption);
                }
            }
        });
    }

    // Callback from stage thread
    private void onError(BroadcastException exception) {
        // This always posts, even when called on the handler thread, so renderers get errors after
        // the current task finishes.
        handler.post(() -> {
            Logging.e(exception.getDetail());
            for (StageRenderer renderer : renderers) {
                renderer.onError(exception);
            }
        });
    }

    // Callback from stage thread
    private void onAnalyticsEvent(@NonNull String name, @NonNull String json) {
        handler.post(() -> {
            Logging.d("Stage: onAnalyticsEvent " + name + " " + json);
            for (StageRenderer renderer : renderers) {
                if (renderer instanceof AnalyticsStageRenderer) {
                    ((AnalyticsStageRenderer) renderer).onAnalyticsEvent(name, json);
                }
            }
        });
    }

    @NonNull
    private StageParticipant getLocalParticipant() {
        verifyOnHandler();
        StageParticipant localParticipant = null;
        for (final Map.Entry<String, StageParticipant> t : this.participantsMap.entrySet()) {
            StageParticipant s = t.getValue();
            if (s.info.isLocal) {
                localParticipant = s;
                break;
            }
        }

        if (localParticipant == null) {
            throw new IllegalStateException("No local participant found");
        }

        return localParticipant;
    }

    private void emitPublishStateChangeIfNecessary(StageParticipant p, PublishState newPublishState) {
        verifyOnHandler();
        // The flag forces the first report even when the new state equals the stored one, so every
        // participant gets at least one publish-state callback.
        if (p.publishState != newPublishState || !p.hasReportedPublishStateAtLeastOnce) {
            p.publishState = newPublishState;
            p.hasReportedPublishStateAtLeastOnce = true;
            for (StageRenderer renderer : this.renderers) {
                renderer.onParticipantPublishStateChanged(this, p.info, p.publishState);
            }
        }
    }

    private void emitStreamMutedChangeIfNecessary(StageParticipant p, boolean audioMuted, boolean videoMuted) {
        verifyOnHandler();
        List<StageStream> streamsChanged = new ArrayList<>();
        for (StageStream stream : p.streams) {
            // The old flags are compared here before they are overwritten below, so this loop must
            // run first. Moving the assignments up would report no changes.
            if (stream instanceof AudioStageStream && p.audioMuted != audioMuted) {
                stream.setMutedInternal(audioMuted);
                streamsChanged.add(stream);
            }
            // Local streams are reported as changed, but their muted state is not rewritten here.
            if (stream instanceof AudioLocalStageStream && p.audioMuted != audioMuted) {
                streamsChanged.add(stream);
            }
            if (stream instanceof ImageStageStream && p.videoStopped != videoMuted) {
                stream.setMutedInternal(videoMuted);
                streamsChanged.add(stream);
            }
            if (stream instanceof ImageLocalStageStream && p.videoStopped != videoMuted) {
                streamsChanged.add(stream);
            }
        }

        p.audioMuted = audioMuted;
        p.videoStopped = videoMuted;
        if (!streamsChanged.isEmpty()) {
            final List<StageStream> unmodifiableList =
                    java.util.Collections.unmodifiableList(streamsChanged);
            for (StageRenderer renderer : this.renderers) {
                renderer.onStreamsMutedChanged(this, p.info, unmodifiableList);
            }
        }
    }

    private void unwrapAllAttachedEntities() {
        verifyOnHandler();

        for (Map.Entry<String, StageParticipant> e : this.participantsMap.entrySet()) {
            StageParticipant participant = e.getValue();
            participantLeftCleanUp(participant);
        }
        participantsMap.clear();
    }

    private void participantLeftCleanUp(StageParticipant stageParticipant) {
        // Devices are detached only for a participant that can publish. Streams of other
        // participants are only unhooked and reported.
        if (!stageParticipant.streams.isEmpty()) {
            if (stageParticipant.canPublish()) {
                for (StageStream stream : stageParticipant.streams) {
                    this.session.detachDevice(stream.getDevice());
                }
            }
            removeStreams(stageParticipant.info, stageParticipant.streams);
            stageParticipant.streams.clear();
        }

        emitPublishStateChangeIfNecessary(stageParticipant, PublishState.NOT_PUBLISHED);
        // NOT_SUBSCRIBED is reported only if the state was something else.
        final boolean wasSubscribed = stageParticipant.subscribeState != SubscribeState.NOT_SUBSCRIBED;
        stageParticipant.subscribeState = SubscribeState.NOT_SUBSCRIBED;
        for (final StageRenderer renderer : this.renderers) {
            if (wasSubscribed) {
                renderer.onParticipantSubscribeStateChanged(this, stageParticipant.info, SubscribeState.NOT_SUBSCRIBED);
            }
            renderer.onParticipantLeft(this, stageParticipant.info);
        }
    }

    private void removeStreams(ParticipantInfo participantInfo,
                               List<StageStream> streams) {
        for (StageStream stream : streams) {
            // Handles are cleared before renderers are told, so streams handed over are already
            // cut from the native stage.
            stream.setHandle(0);
        }
        final List<StageStream> unmodifiableStreams = Collections.unmodifiableList(streams);
        for (StageRenderer renderer : this.renderers) {
            renderer.onStreamsRemoved(this, participantInfo, unmodifiableStreams);
        }
    }

    private void updateSubscribeStateIfNecessary(StageParticipant p) {
        verifyOnHandler();
        // This throws IllegalStateException if the local participant has not joined yet.
        if (!this.getLocalParticipant().canSubscribe()) {
            return;
        }

        // Subscribing waits until the remote participant is PUBLISHED. onParticipantStateChanged
        // and refreshStrategy call this again later.
        if (p.publishState != PublishState.PUBLISHED) {
            // wait till the participant is published
            return;
        }

        if (this.strategy == null) {
            return;
        }

        SubscribeType desiredSubscribeType = p.desiredSubscribeType;
        // The configuration is sent before subscribeImpl so the subscription starts with it.
        // AUDIO_ONLY subscribes and then pauses video, and AUDIO_VIDEO resumes it.
        if (desiredSubscribeType != SubscribeType.NONE) {
            final SubscribeConfiguration config = this.strategy.subscribeConfigrationForParticipant(this, p.info);

            this.setSubscribeConfigurationImpl(this.handle, p.info.participantId, config);
            Logging.d("Stage: updateSubscribeStateIfNecessary - subscribing to " + p.info.participantId);
            this.subscribeImpl(this.handle, p.info.participantId);
            if (desiredSubscribeType == SubscribeType.AUDIO_ONLY) {
                Logging.d("Stage: updateSubscribeStateIfNecessary - pausing " + p.info.participantId);
                pauseVideoImpl(this.handle, p.info.participantId);
            } else if (desiredSubscribeType == SubscribeType.AUDIO_VIDEO) {
                Logging.d("Stage: updateSubscribeStateIfNecessary - unpausing " + p.info.participantId);
                resumeVideoImpl(this.handle, p.info.participantId);

                // After resuming the video, re-select a layer for each video stream
                for (StageStream stream : p.streams) {
                    if (stream instanceof ImageStageStream) {
                        ImageStageStream imageStream = (ImageStageStream) stream;

                        RemoteStageStream.Layer preferredLayer =
                                this.strategy.preferredLayerForStream(this, p.info, imageStream);
                        final String layerLabel = preferredLayer == null ? "" : preferredLayer.label;
                        this.selectLayerImpl(this.handle, p.info.participantId, layerLabel);
                    }
                }


            }
        } else if (desiredSubscribeType == SubscribeType.NONE) {
            Logging.d("Stage: updateSubscribeStateIfNecessary - unsubscribing from " + p.info.participantId);
            unsubscribeImpl(this.handle, p.info.participantId);
        }
    }

    private void updateStreamsToPublish(StageParticipant p, List<LocalStageStream> newStreamsList) {

        verifyOnHandler();
        int audioStreamCount = 0;
        int videoStreamCount = 0;
        for (final LocalStageStream stream : newStreamsList) {
            if (stream instanceof AudioLocalStageStream) {
                audioStreamCount++;
            } else if (stream instanceof ImageLocalStageStream) {
                videoStreamCount++;
            }

            // The check runs inside the loop, so it throws at the second stream of a type before
            // any handle, device or p.streams is touched. For example, [audio, video, audio]
            // throws on the third element.
            if (audioStreamCount > 1 || videoStreamCount > 1) {
                throw new BroadcastException("StrategyArbiter", ErrorType.ERROR, 0,
                        "more than one audio stream or video stream", false);
            }
        }

        final List<LocalStageStream> newStreams = new ArrayList<>();
        // This is a working copy, so matched streams can be crossed off without touching
        // p.streams.
        final List<StageStream> existingStreams = new ArrayList<>(p.streams);
        final List<LocalStageStream> streamsToAttach = new ArrayList<>();

        // Check if new streams should be attached or exchanged
        for (LocalStageStream newStream : newStreamsList) {
            // The handle must be set before the values below are re-applied. Writing each value
            // back to itself pushes it again now that the stream carries this stage's handle.
            newStream.setHandle(this.handle);
            newStream.setMuted(newStream.getMuted());
            newStream.setVideoConfiguration(newStream.getVideoConfiguration());
            newStream.setAudioConfiguration(newStream.getAudioConfiguration());

            final Device.Descriptor.DeviceType type = newStream.getDevice().getDescriptor().type;

            // Find and maybe exchange existing stream with this new stream
            StageStream existingStreamOfSameType = null;
            boolean isExactSameDevice = false;

            for (StageStream existingStream : existingStreams) {
                if (existingStream.getDevice().getDescriptor().type == type) {
                    existingStreamOfSameType = existingStream;
                    // Removing from existingStreams inside this for-each works only because the
                    // loop breaks right after. Removing the match means each existing stream can
                    // pair with at most one new stream of its type.
                    isExactSameDevice = existingStream.getDevice().getDescriptor().urn.equals(newStream.getDevice().getDescriptor().urn);
                    existingStreams.remove(existingStream);
                    break;
                }
            }

            if (!isExactSameDevice && existingStreamOfSameType != null) {
                Logging.d("Stage: updateStreamsToPublish - exchanging " + existingStreamOfSameType.getDevice().getDescriptor().friendlyName
                        + " for " + newStream.getDevice().getDescriptor().friendlyName);

                // We're not re-using an existing stream but we already have stream of same type
                try {
                    this.session.exchangeDevices(
                            existingStreamOfSameType.getDevice(),
                            newStream.getDevice().getDescriptor(),
                            null);

                    newStreams.add(newStream);

                } catch (BroadcastException error) {
                    // On ERROR_INVALID_PARAMETER the old stream goes back into existingStreams, so
                    // the detach loop below drops it. The new stream is attached only after that
                    // detach, because the attach loop runs later.
                    if (error.getError() == ErrorType.ERROR_INVALID_PARAMETER) {
                        // attach this stream after removing the existing streams
                        existingStreams.add(existingStreamOfSameType);
                        streamsToAttach.add(newStream);
                    } else {
                        this.onError(error);
                    }
                }

            } else if (!isExactSameDevice) {
                // New device stream
                streamsToAttach.add(newStream);

            } else {
                // Nothing to do here, as this existing stream can be reused.
                newStreams.add(newStream);
            }

            // Participant info is set on every requested stream, including ones that failed to
            // attach.
            newStream.setParticipantInfo(p.info);
        }

        // Detach old non-reused streams
        for (StageStream stream : existingStreams) {
            stream.setHandle(0);
            Logging.d("Stage: updateStreamsToPublish - detaching " + stream.getDevice().getDescriptor().friendlyName);
            this.session.detachDevice(stream.getDevice());
        }

        // Emit removed event
        List<StageStream> removed = new ArrayList<>();
        // Streams are matched by identity, not equals(). A stream object kept from the previous
        // list is not reported as removed. With p.streams = [micA, camA] and a new list [micA,
        // camB], removed is [camA].
        for (final StageStream stream : p.streams) {
            boolean found = false;
            for (final LocalStageStream s : newStreamsList) {
                if (s == stream) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                removed.add(stream);
            }
        }

        if (!removed.isEmpty()) {
            final List<StageStream> unmodifiableStageList = java.util.Collections.unmodifiableList(removed);
            for (StageRenderer renderer : this.renderers) {
                renderer.onStreamsRemoved(this, p.info, unmodifiableStageList);
            }
        }

        // Attach new streams
        for (LocalStageStream stream : streamsToAttach) {
            Logging.d("Stage: updateStreamsToPublish - attaching " + stream.getDevice().getDescriptor().friendlyName);
            try {
                this.session.attachDevice(stream.getDevice());
                // Each newly attached device is bound to the mixer slot named "default".
                this.session.mixer.bind(stream.getDevice(), "default");
                newStreams.add(stream);
            } catch (BroadcastException error) {
                this.onError(error);
            }
        }

        // Emit add event
        List<StageStream> created = new ArrayList<>();
        // Only streams that ended up in newStreams are reported as added. A stream whose attach or
        // exchange failed with another error is never announced.
        for (final LocalStageStream newStream : newStreams) {
            boolean found = false;
            for (final StageStream existingStream : p.streams) {
                if (newStream == existingStream) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                created.add(newStream);
            }
        }

        if (!created.isEmpty()) {
            final List<StageStream> unmodifiableStageList = java.util.Collections.unmodifiableList(created);
            for (StageRenderer renderer : this.renderers) {
                renderer.onStreamsAdded(this, p.info, unmodifiableStageList);
            }
        }

        // p.streams is replaced wholesale. Streams whose attach or exchange failed drop out here
        // even though they were in the requested list.
        p.streams.clear();
        p.streams.addAll(newStreams);

        // The flags come from the counts in the requested list, not from what actually attached.
        // For example, [mic] gives hasAudio=true, hasVideo=false even if attaching the mic failed.
        onSourceMediaChangedImpl(this.handle, audioStreamCount > 0, videoStreamCount > 0);
    }

    private void verifyOnHandler() {
        // This compares against the looper's thread, which is the main thread, since the handler
        // is built on the main looper.
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            throw new BroadcastException(TAG, ErrorType.ERROR_WRONG_THREAD, 0, "API called from a thread other than the required Handler", true);
        }
    }

    private void runOnHandlerIfNeeded(Runnable runnable) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * The session is built with a null second argument and then takes the stage's native handle,
     * so session calls act on the stage's native instance.
     */
    private static class SessionWrapper extends Session {
        public SessionWrapper(Context context, long handle) {
            super(context, null);
            this.handle = handle;
        }

        @Override
        public void attachDevice(@NonNull Device device) {
            super.attachDevice(device);
            StageAudioManager audioManager = StageAudioManager.getInstance(this.context);
            // Every attached device is registered with the audio manager, whatever its type.
            audioManager.registerPublishAudioDevice(device.getDescriptor());
        }

        @Override
        public void detachDevice(@NonNull Device device) {
            super.detachDevice(device);
            StageAudioManager audioManager = StageAudioManager.getInstance(this.context);
            audioManager.deregisterPublishAudioStream(device.getDescriptor());
        }

        @Override
        public void exchangeDevices(Device oldDevice, Device.Descriptor newDevice, @Nullable TypedLambda<Device> postExchangeAction) {
            super.exchangeDevices(oldDevice, newDevice, postExchangeAction);
            StageAudioManager audioManager = StageAudioManager.getInstance(this.context);
            // The new device is registered before the old one is deregistered.
            audioManager.registerPublishAudioDevice(newDevice);
            audioManager.deregisterPublishAudioStream(oldDevice.getDescriptor());
        }

        @Override
        native void releaseImpl(long handle);
    }
}

/*
 * Defines the callbacks through which a stage reports errors, connection changes, participants
 * joining and leaving, publish and subscribe state changes, and changes to streams, including
 * remote layer lists, layer selection and adaptation. Every method has an empty default body, so
 * an implementer overrides only the events it cares about and silently ignores the rest.
 */
package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.P)
public interface StageRenderer {
    default void onError(@NonNull BroadcastException exception) {}
    /**
     * Unlike in onError, the exception here is nullable, so a connection state change can arrive
     * with no error attached.
     */
    default void onConnectionStateChanged(@NonNull Stage stage, @NonNull Stage.ConnectionState state, @Nullable BroadcastException exception) {}
    default void onParticipantJoined(@NonNull Stage stage, @NonNull ParticipantInfo
            participantInfo) {}
    default void onParticipantLeft(@NonNull Stage stage, @NonNull ParticipantInfo
            participantInfo) {}
    default void onParticipantPublishStateChanged(@NonNull Stage stage, @NonNull ParticipantInfo
            participantInfo, @NonNull Stage.PublishState publishState) {}
    /**
     * The info parameter is named for the publishing participant, so the subscribe state reported
     * here is tied to that participant rather than to the local one.
     */
    default void onParticipantSubscribeStateChanged(@NonNull Stage stage, @NonNull ParticipantInfo
            publishingParticipantInfo, @NonNull Stage.SubscribeState subscribeState) {}
    /**
     * Streams are passed as a list, so one call can report several of a participant's streams at
     * once; onStreamsRemoved and onStreamsMutedChanged take lists in the same way.
     */
    default void onStreamsAdded(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo,
                              @NonNull List<StageStream> streams) {}
    default void onStreamsRemoved(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo,
                                @NonNull List<StageStream> streams) {}

    default void onStreamsMutedChanged(@NonNull Stage stage,
                                               @NonNull ParticipantInfo participantInfo,
                                               @NonNull List<StageStream> streams) {}

    default void onStreamLayersChanged(@NonNull Stage stage,
                                             @NonNull ParticipantInfo participantInfo,
                                             @NonNull RemoteStageStream stream,
                                             @NonNull List<RemoteStageStream.Layer> layers) {}

    /**
     * The selected layer is nullable, so a call can report that no layer is selected, while the
     * reason is always supplied.
     */
    default void onStreamLayerSelected(@NonNull Stage stage,
                                             @NonNull ParticipantInfo participantInfo,
                                             @NonNull RemoteStageStream stream,
                                             @Nullable RemoteStageStream.Layer selectedLayer,
                                             @NonNull RemoteStageStream.LayerSelectedReason reason) {}
    /**
     * The new adaptive state arrives as a plain boolean, with no reason attached, unlike layer
     * selection.
     */
    default void onStreamAdaptionChanged(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo,
                                             @NonNull RemoteStageStream stream,
                                             boolean adaptive) {}
}

/*
 * Tracks one participant's state within a stage: its info, its streams, the subscribe type wanted,
 * the publish and subscribe states, and the video-stopped and audio-muted flags. A new participant
 * starts not published, not subscribed and wanting no subscription.
 */
package com.amazonaws.ivs.broadcast;

import java.util.ArrayList;
import java.util.List;

class StageParticipant {
    ParticipantInfo info;
    final List<StageStream> streams;
    Stage.SubscribeType desiredSubscribeType;
    Stage.PublishState publishState;
    /**
     * Starts false in the constructor and is kept separately from publishState, so a first report
     * can be told apart from later ones.
     */
    boolean hasReportedPublishStateAtLeastOnce;
    Stage.SubscribeState subscribeState;
    boolean videoStopped;
    boolean audioMuted;

    StageParticipant(ParticipantInfo info) {
        this.info = info;
        this.streams = new ArrayList<>();
        this.desiredSubscribeType = Stage.SubscribeType.NONE;
        this.publishState = Stage.PublishState.NOT_PUBLISHED;
        this.hasReportedPublishStateAtLeastOnce = false;
        this.subscribeState = Stage.SubscribeState.NOT_SUBSCRIBED;
    }

    /**
     * Returns false when no info is attached; otherwise it checks whether the capability set
     * contains PUBLISH. canSubscribe below has the same shape but checks for SUBSCRIBE.
     */
    boolean canPublish() {
        if (this.info == null) {
            return false;
        }
        if (!this.info.capabilities.contains(ParticipantInfo.Capabilities.PUBLISH)) {
            return false;
        }
        return true;
    }

    boolean canSubscribe() {
        if (this.info == null) {
            return false;
        }
        if (!this.info.capabilities.contains(ParticipantInfo.Capabilities.SUBSCRIBE)) {
            return false;
        }
        return true;
    }
}

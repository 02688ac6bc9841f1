/*
 * Base class for one audio or video stream, tied to a device and optionally to a participant.
 * Public stats requests call native methods, keyed by a handle and the participant id, and the
 * package-private process methods forward stats to the single listener when one is set. Mute state
 * changes only through setMutedInternal, which notifies the listener on real transitions. A
 * main-looper handler lets internal callers run work on the main thread, or log a warning when
 * called from elsewhere. Subclasses supply the three preview variants.
 */
package com.amazonaws.ivs.broadcast;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.List;
import java.util.Map;

@RequiresApi(api = Build.VERSION_CODES.P)
public abstract class StageStream {
    public enum Type {
        AUDIO,
        VIDEO
    }

    public interface Listener {
        void onMutedChanged(boolean muted);
        void onRTCStats(@NonNull Map<String, Map<String, String>> stats);
        void onLocalAudioStats(@NonNull LocalAudioStats localAudioStats);
        void onLocalVideoStats(@NonNull List<LocalVideoStats> localVideoStats);
        void onRemoteAudioStats(@NonNull RemoteAudioStats remoteAudioStats);
        void onRemoteVideoStats(@NonNull RemoteVideoStats remoteVideoStats);
    }

    /**
     * Bound to the main looper, so runOnHandlerIfNeeded and verifyOnHandler both treat the main
     * thread as the required thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only one listener is held: setting a new one replaces the old one, and null turns off every
     * callback below.
     */
    private Listener listener;
    private final Type type;
    private ParticipantInfo participantInfo;

    private final Device device;
    private boolean muted = false;
    /**
     * Stays zero until setHandle is called, and the stats requests pass whatever value it holds
     * straight to native code.
     */
    private long handle = 0;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    StageStream(
            @NonNull Device device,
            ParticipantInfo participantInfo,
            Type type) {
        this.device = device;
        this.participantInfo = participantInfo;
        this.type = type;
    }

    public Type getStreamType() {
        return type;
    }

    void setParticipantInfo(ParticipantInfo participantInfo) {
        this.participantInfo = participantInfo;
    }
    public Device getDevice() { return device; }

    /**
     * Defaults to the texture-view preview by delegating to the subclass's getPreviewTextureView.
     */
    public ImagePreviewView getPreview() {
        return getPreviewTextureView();
    }

    public abstract ImagePreviewSurfaceView getPreviewSurfaceView();
    public abstract ImagePreviewView getPreviewTextureView();
    public abstract ImagePreviewSurfaceTarget getPreviewSurfaceTarget();

    public void requestRTCStats() {
        if (participantInfo == null) {
            // no participant to query stats for
            return;
        }
        // The stream's type, fixed at construction, chooses between the audio and video native
        // calls; a null type would match neither branch and request nothing.
        if (type == Type.AUDIO) {
            getAudioRTCStatsImpl(handle, participantInfo.participantId);
        } else if (type == Type.VIDEO) {
            getVideoRTCStatsImpl(handle, participantInfo.participantId);
        }
    }

    public void requestQualityStats() {
        if (participantInfo == null) {
            // no participant to query stats for
            return;
        }
        // Splits by type in the same way as requestRTCStats, but requests quality stats instead.
        if (type == Type.AUDIO) {
            getAudioQualityStatsImpl(handle, participantInfo.participantId);
        } else if (type == Type.VIDEO) {
            getVideoQualityStatsImpl(handle, participantInfo.participantId);
        }
    }

    public boolean getMuted() {
        return muted;
    }

    // All of the methods and members below are for internal use only
    void processRTCStats(@NonNull Map<String, Map<String, String>> stats) {
        // Stats go straight to the listener on the calling thread, with no hop to the handler, and
        // they are discarded when no listener is set.
        if (this.listener != null) {
            this.listener.onRTCStats(stats);
        }
    }

    void processLocalAudioStats(@NonNull LocalAudioStats localAudioStats) {
        if (this.listener != null) {
            this.listener.onLocalAudioStats(localAudioStats);
        }
    }

    void processLocalVideoStats(@NonNull List<LocalVideoStats> localVideoStats) {
        if (this.listener != null) {
            this.listener.onLocalVideoStats(localVideoStats);
        }
    }

    void processRemoteAudioStats(@NonNull RemoteAudioStats remoteAudioStats) {
        if (this.listener != null) {
            this.listener.onRemoteAudioStats(remoteAudioStats);
        }
    }

    void processRemoteVideoStats(@NonNull RemoteVideoStats remoteVideoStats) {
        if (this.listener != null) {
            this.listener.onRemoteVideoStats(remoteVideoStats);
        }
    }

    void setMutedInternal(boolean internallyMuted) {
        // Repeated values are ignored, so the listener hears only real transitions. For example,
        // starting unmuted, setMutedInternal(true) notifies once, and a second call with true does
        // nothing.
        if (internallyMuted == muted) {
            return;
        }

        // The field is updated before the callback, so a listener that reads getMuted during the
        // callback sees the new value.
        muted = internallyMuted;
        if (listener != null) {
            listener.onMutedChanged(internallyMuted);
        }
    }

    void setHandle(long handle) {
        this.handle = handle;
    }

    long getHandle() {
        return handle;
    }

    void runOnHandlerIfNeeded(Runnable runnable) {
        // On the main thread the runnable runs at once and synchronously. On any other thread it
        // is posted and runs later, so callers cannot assume it has finished when this method
        // returns.
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    void verifyOnHandler() {
        // This only logs a warning, and the caller carries on from the wrong thread regardless.
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            Logging.w("StageStream API called from a thread other than the required Handler");
        }
    }

    // implemented in native code
    private native void getVideoRTCStatsImpl(long handle, String participantId);
    private native void getAudioRTCStatsImpl(long handle, String participantId);
    private native void getVideoQualityStatsImpl(long handle, String participantId);
    private native void getAudioQualityStatsImpl(long handle, String participantId);
}

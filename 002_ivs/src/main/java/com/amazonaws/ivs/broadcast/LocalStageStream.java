package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

/**
 * A stream being published to the stage.
 * @noinspection unused
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public abstract class LocalStageStream extends StageStream {
    /**
     * Initializes a new local stage stream.
     *
     * @param device The device functioning as a backend for the stream
     * @param videoConfiguration Video configuration of the local stage stream
     * @param type Type of the local stage stream
     */
    @SuppressWarnings("WeakerAccess")
    public LocalStageStream(@NonNull Device device, @Nullable StageVideoConfiguration videoConfiguration, Type type) {
        // The null audio configuration is replaced with a default in setAudioConfiguration, but
        // only for audio streams.
        this(device, videoConfiguration, null, type);
    }

    /**
     * Initializes a new local stage stream.
     *
     * @param device The device functioning as a backend for the stream
     * @param videoConfiguration Video configuration of the local stage stream
     * @param audioConfiguration Audio configuration of the local stage stream
     * @param type Type of the local stage stream
     */
    @SuppressWarnings("WeakerAccess")
    public LocalStageStream(@NonNull Device device, @Nullable StageVideoConfiguration videoConfiguration, @Nullable StageAudioConfiguration audioConfiguration, Type type) {
        // super() must run first, because both setters read getStreamType(). Each setter returns
        // early for the other type, so only one of them takes effect.
        super(device, null, type);
        setVideoConfiguration(videoConfiguration);
        setAudioConfiguration(audioConfiguration);
    }

    /**
     * Mutes stage stream media data before being sent to the stage.
     *
     * @param mute Boolean indicating if the stage stream should be muted or un-muted.
     */
    public abstract void setMuted(boolean mute);

    /**
     * Sets video configuration for the stage stream. Only applies to video streams.
     *
     * @param videoConfiguration Video configuration to apply.
     *                           If null, the default configuration is used.
     */
    public void setVideoConfiguration(@Nullable StageVideoConfiguration videoConfiguration) {
        // For non-video streams this call is ignored, and getVideoConfiguration keeps returning
        // the field's default.
        if (getStreamType() != Type.VIDEO) {
            return;
        }
        if (videoConfiguration != null) {
            this.videoConfiguration = videoConfiguration;
        } else {
            this.videoConfiguration = new StageVideoConfiguration();
        }
        // With handle 0, only the stored value changes and nothing is pushed to native code.
        long handle = getHandle();
        if (handle != 0) {
            setVideoConfigurationImpl(handle, this.videoConfiguration);
        }
    }

    /**
     * Get the current (internal) video configuration used for the stage stream publish.
     *
     * @return video configuration used to setup the stage stream for publish
     */
    @NonNull
    public StageVideoConfiguration getVideoConfiguration() {
        return videoConfiguration;
    }

    /**
     * Sets audio configuration for the stage stream. Only applies to audio streams.
     *
     * @param audioConfiguration Audio configuration to apply.
     *                           If null, the default configuration is used.
     */
    public void setAudioConfiguration(@Nullable StageAudioConfiguration audioConfiguration) {
        // Same rule as for video: other stream types ignore this, and handle 0 skips the native
        // call.
        if (getStreamType() != Type.AUDIO) {
            return;
        }
        if (audioConfiguration != null) {
            this.audioConfiguration = audioConfiguration;
        } else {
            this.audioConfiguration = new StageAudioConfiguration();
        }
        long handle = getHandle();
        if (handle != 0) {
            setAudioConfigurationImpl(handle, this.audioConfiguration);
        }
    }

    /**
     * Gets the current (internal) audio configuration used for the stage stream publish.
     *
     * @return audio configuration used to setup the stage stream for publish
     */
    @NonNull
    public StageAudioConfiguration getAudioConfiguration() {
        return audioConfiguration;
    }

    private native void setVideoConfigurationImpl(long deviceHandle, StageVideoConfiguration videoConfiguration);
    private native void setAudioConfigurationImpl(long deviceHandle, StageAudioConfiguration audioConfiguration);

    /**
     * These initializers run after super() returns and before the constructor body, so the
     * setters' values are not overwritten. They also keep both getters non-null for either stream
     * type.
     */
    private StageVideoConfiguration videoConfiguration = new StageVideoConfiguration();
    private StageAudioConfiguration audioConfiguration = new StageAudioConfiguration();
}

package com.amazonaws.ivs.broadcast;

/**
 * The SubscribeSimulcastConfiguration class describes simulcast settings used when subscribing to streams.
 */
public class SubscribeSimulcastConfiguration {
    /**
     * The InitialLayerPreference enum is used to determine the simulcast layer to receive for all participants at the
     * beginning of joining a stage.
     */
    public enum InitialLayerPreference {

        /**
         * Receive the lowest quality simulcast layer of each participant.
         */
        LOWEST_QUALITY(0),

        /**
         * Receive the highest quality simulcast layer of each participant.
         */
        HIGHEST_QUALITY(1);

        /**
         * Here the explicit values equal the ordinals, but they stay fixed if the constants are
         * reordered.
         */
        InitialLayerPreference(int value) {
            this.value = value;
        }

        public final int value;
    }

    /**
     * New subscriptions start on the lowest-quality layer unless changed. The setter stores any
     * value, including null.
     */
    private InitialLayerPreference initialLayerPreference = InitialLayerPreference.LOWEST_QUALITY;

    /**
     * Retrieve the expected behavior for initial simulcast layer subscription when joining a stage.
     *
     * See {@link InitialLayerPreference} for the available initial simulcast layer subscriptions.
     */
    public InitialLayerPreference getInitialLayerPreference() { return initialLayerPreference; }

    /**
     * Sets the the expected behavior for initial simulcast layer subscription when joining a stage.
     *
     * See {@link InitialLayerPreference} for the available initial simulcast layer subscriptions.
     *
     * @param initialLayerPreference the subscriber's initial simulcast layer subscription behavior setting.
     */
    public void setInitialLayerPreference(InitialLayerPreference initialLayerPreference) {
        this.initialLayerPreference = initialLayerPreference;
    }
}

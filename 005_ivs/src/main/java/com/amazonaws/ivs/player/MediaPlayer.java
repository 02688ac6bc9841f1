package com.amazonaws.ivs.player;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * The {@link Player} complement that also exposes the internal player interface.
 *
 * <p>Instances of this interface are created with {@link Builder} class.
 */
public interface MediaPlayer
        extends Player, PlayerInternal
{
    /**
     * Builder pattern in use.
     **/
    final class Builder
    {
        private final Context context;

        private Configuration configuration;

        /**
         * Creates new builder.
         *
         * @param context a context; its application context is kept
         */
        public Builder(@NonNull Context context)
        {
            // Only the application context is kept, so the builder and the player it builds do not
            // hold on to a shorter-lived context such as an Activity.
            this.context = context.getApplicationContext();

            // Each builder starts from its own default Configuration; sessionConfig calls are
            // applied onto it in call order.
            this.configuration = new Configuration();
        }

        /**
         * Applies given session configuration to this player's configuration.
         *
         * @param config the session configuration
         * @return this builder for chaining
         */
        @NonNull
        public Builder sessionConfig(@NonNull SessionConfig config)
        {
            // Unlike LoadOptions.setSessionConfig, this applies the values onto the existing
            // configuration instead of replacing it.
            this.configuration.overrideWith(config);

            return this;
        }

        /**
         * Builds the {@link MediaPlayer} instance.
         *
         * @return the configured {@link MediaPlayer} instance
         */
        @NonNull
        public MediaPlayer build()
        {
            Logging.d("Creating player with config: " + this.configuration);

            // Every build() call passes this same Configuration object.
            return new CorePlayerImpl(this.context, this.configuration);
        }
    }

    /**
     * Media loading options: the media Uri, an optional media type
     * and a session configuration.
     **/
    class LoadOptions
    {
        private final Uri uri;

        /**
         * Defaults mean the getters return a value even when the matching setter is never called.
         */
        private String mediaType = "";
        private SessionConfig sessionConfig = new SessionConfig();

        /**
         * Creates load options based on a media Uri.
         *
         * @param uri an {@link Uri} object describing the media to be loaded
         **/
        public LoadOptions(@NonNull Uri uri)
        {
            this.uri = uri;
        }

        /**
         * Sets the media type string.
         *
         * @param mediaType the media type
         * @return the load options object itself for chaining
         **/
        public LoadOptions setMediaType(@NonNull String mediaType)
        {
            this.mediaType = mediaType;
            return this;
        }

        /**
         * Sets a session configuration to be used for the load call.
         *
         * @param sessionConfig the session config
         * @return the load object for chaining
         **/
        public LoadOptions setSessionConfig(@NonNull SessionConfig sessionConfig)
        {
            // This replaces the whole session config rather than merging it.
            this.sessionConfig = sessionConfig;
            return this;
        }

        /**
         * Internal getter for SDK.
         * @return media Uri given in constructor
         **/
        Uri getUri()
        {
            return uri;
        }

        /**
         * Internal getter for SDK.
         * @return media type hint
         **/
        String getMediaType()
        {
            return mediaType;
        }

        /**
         * Internal getter for SDK.
         * @return session config
         **/
        SessionConfig getSessionConfig()
        {
            return sessionConfig;
        }
    }
}

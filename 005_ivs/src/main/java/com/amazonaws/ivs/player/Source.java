package com.amazonaws.ivs.player;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.Set;

/**
 * @hide
 */
public interface Source extends Releasable {

    /**
     * onLoad reports loaded quality levels. onError reports a loading failure.
     */
    public static interface Listener {

        /**
         * Called by the Source when meta data is loaded which contains quality levels information.
         */
        void onLoad(@NonNull Source source);

        /*
         * Called by the Source when it encounters an error during loading.
         */

        void onError(@NonNull LoadError error);
    }

    /**
     * An immutable error value. Its constructor is package-private, so only this package creates
     * it.
     */
    public static class LoadError {

        private final String id;
        private final String message;
        private final Uri uri;
        private final ErrorType type;

        private final int code;

        LoadError(String id, String uri, ErrorType errorType, int errorCode, String message) {
            this.id = id;
            // Uri.parse does not validate, so a malformed string still yields a Uri. A null string
            // throws.
            this.uri = Uri.parse(uri);
            code = errorCode;
            type = errorType;
            this.message = message;
        }

        public String getId() {
            return id;
        }

        public Uri getUri() {
            return uri;
        }

        @NonNull
        public ErrorType getErrorType() {
            return type;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    public Uri getUri();

    /**
     * @hide
     * @return unique identifier of the source
     */
    public String getId();

    /**
     * @hide
     */
    public @NonNull Set<Quality> getQualities();

    /**
     * @hide
     */
    public @NonNull Set<SourceGroup> getGroups();

    /**
     * @hide
     */
    @NonNull public long getTimeToLive();

    /**
     * @hide
     */
    public String getSessionData(@NonNull String key);

    /**
     * @hide
     */
    @Override
    public void release();
}

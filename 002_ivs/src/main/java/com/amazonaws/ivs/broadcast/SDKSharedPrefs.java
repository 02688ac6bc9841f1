/*
 * Opens the package's private SharedPreferences file and names the key that records when the
 * trusted-roots cache was last updated.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.content.SharedPreferences;

class SDKSharedPrefs {

    private final static String PREFS_FILE_NAME = "amazon-ivs-broadcast-sdk";

    final static String PREFS_KEY_LAST_TRUSTED_ROOTS_CACHE_UPDATED = "last_trusted_roots_cache_updated";

    /**
     * MODE_PRIVATE makes the file readable only by this app.
     */
    static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }
}

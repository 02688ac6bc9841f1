package com.amazonaws.ivs.broadcast.net;

import android.content.Context;

/**
 * Network link information for the native core, which holds the context it was created with.
 */
public class NetworkLinkInfo {
    private final Context context;

    public NetworkLinkInfo(Context context) {
        this.context = context;
    }
}

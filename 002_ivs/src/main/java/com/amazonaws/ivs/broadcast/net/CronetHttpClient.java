/*
 * Hands out HttpClient instances that share one lazily built platform HttpEngine for their
 * connections. Request handling, threading and error delivery all stay in HttpUrlConnectionClient.
 */
package com.amazonaws.ivs.broadcast.net;

import android.content.Context;
import android.net.http.HttpEngine;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * HttpClient over the platform's Cronet engine (android.net.http.HttpEngine), through its
 * HttpURLConnection interface. All clients share one engine.
 */
@RequiresApi(api = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
class CronetHttpClient extends HttpUrlConnectionClient {
    private static HttpEngine engine;

    private CronetHttpClient() {
    }

    /**
     * Synchronized so that two first calls made at once build one engine, not two. The application
     * context keeps the engine from holding an activity. Each call still returns a new client with
     * its own request thread.
     */
    static synchronized HttpClient getInstance(Context context) {
        if (engine == null) {
            engine = new HttpEngine.Builder(context.getApplicationContext()).build();
        }
        return new CronetHttpClient();
    }

    @Override
    URLConnection openConnection(URL url) throws IOException {
        return engine.openConnection(url);
    }
}

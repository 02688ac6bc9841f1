/*
 * Picks an HTTP client implementation and builds it. On the first call it records which
 * implementations are available, then takes the first supported one in enum declaration order. So
 * OkHttp is chosen when its class is on the classpath and HttpURLConnection otherwise; Cronet is
 * never marked supported here.
 */
package com.amazonaws.ivs.broadcast.net;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class HttpClientFactory {
    private static final String TAG = "AmazonIVSNet";

    public enum Implementation {
        CRONET,
        OKHTTP,
        HTTP_URL_CONNECTION
    }

    private static final Map<Implementation, Boolean> supported = Collections.synchronizedMap(new EnumMap<>(Implementation.class));

    private static final boolean CRONET_ENABLED = false;

    private HttpClientFactory() {
    }

    private static Implementation getHttpImplementation(Context context) {
        // The map is filled only on a call that finds it empty, normally the first.
        if (supported.isEmpty()) {
            // HttpUrlConnection is always supported
            supported.put(Implementation.HTTP_URL_CONNECTION, true);
            // check for OkHttp
            try {
                // Passing false skips class initialization; only the class's presence matters.
                Class.forName("okhttp3.OkHttpClient", false, HttpClientFactory.class.getClassLoader());
                supported.put(Implementation.OKHTTP, true);
            } catch (ClassNotFoundException ignored) {
            }
            // Cronet is not checked
        }
        // values() follows declaration order, which sets the preference CRONET, then OKHTTP, then
        // HTTP_URL_CONNECTION.
        for (HttpClientFactory.Implementation i : HttpClientFactory.Implementation.values()) {
            if (supported.containsKey(i) && supported.get(i)) {
                return i;
            }
        }

        // This is guaranteed to be supported so is used as a default;
        return HttpClientFactory.Implementation.HTTP_URL_CONNECTION;
    }

    public static HttpClient create(Context context) {
        HttpClientFactory.Implementation implementation = getHttpImplementation(context);
        // Logs the lowercase enum name, for example "okhttp".
        Log.i(TAG, "create http client " + implementation.toString().toLowerCase());


        switch (implementation) {
            case CRONET:
                return CronetHttpClient.getInstance(context);
            case OKHTTP:
                return new OkHttpClient();
            case HTTP_URL_CONNECTION:
            default:
                return new HttpUrlConnectionClient();
        }
    }
}

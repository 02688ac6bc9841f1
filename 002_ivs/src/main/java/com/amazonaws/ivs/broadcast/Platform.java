/*
 * Gives the broadcast core its Android platform services. readResource maps a fixed set of names
 * to raw resources and returns their text. The create methods build an HTTP client and a
 * NetworkLinkInfo from a Context, and loadBroadcastLibrary loads the native library. No state is
 * shared between the methods.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;

import com.amazonaws.ivs.broadcast.net.HttpClient;
import com.amazonaws.ivs.broadcast.net.HttpClientFactory;
import com.amazonaws.ivs.broadcast.net.NetworkLinkInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

class Platform {
  /**
   * System.loadLibrary maps this name to the platform file name, such as libbroadcastcore.so on
   * Android.
   */
  public static final String LIBRARY_NAME = "broadcastcore";

  static String readResource(android.content.Context context, String filename) {
    try {
      int resourceId;
      // Only the eighteen listed names resolve to a resource. Any other name is logged and yields
      // null instead of an exception.
      switch (filename) {
        case "es2_base":
          resourceId = R.raw.es2_base;
          break;
        case "es2_bgra_bgra":
          resourceId = R.raw.es2_bgra_bgra;
          break;
        case "es2_bgra_nv12":
          resourceId = R.raw.es2_bgra_nv12;
          break;
        case "es2_nv12_nv12":
          resourceId = R.raw.es2_nv12_nv12;
          break;
        case "es2_nv12_bgra":
          resourceId = R.raw.es2_nv12_bgra;
          break;
        case "es2_rgba_bgra":
          resourceId = R.raw.es2_rgba_bgra;
          break;
        case "es2_y420p_bgra":
          resourceId = R.raw.es2_y420p_bgra;
          break;
        case "es2_imc4_bgra":
          resourceId = R.raw.es2_imc4_bgra;
          break;
        case "es2_y420p_nv12":
          resourceId = R.raw.es2_y420p_nv12;
          break;
        case "es3_base":
          resourceId = R.raw.es3_base;
          break;
        case "es3_bgra_bgra":
          resourceId = R.raw.es3_bgra_bgra;
          break;
        case "es3_bgra_nv12":
          resourceId = R.raw.es3_bgra_nv12;
          break;
        case "es3_nv12_nv12":
          resourceId = R.raw.es3_nv12_nv12;
          break;
        case "es3_nv12_bgra":
          resourceId = R.raw.es3_nv12_bgra;
          break;
        case "es3_rgba_bgra":
          resourceId = R.raw.es3_rgba_bgra;
          break;
        case "es3_y420p_bgra":
          resourceId = R.raw.es3_y420p_bgra;
          break;
        case "es3_imc4_bgra":
          resourceId = R.raw.es3_imc4_bgra;
          break;
        case "es3_y420p_nv12":
          resourceId = R.raw.es3_y420p_nv12;
          break;
        default:
          Logging.e("Read resource error, no resource lookup, name=" + filename);
          return null;
      }

      InputStream is = context.getResources().openRawResource(resourceId);
      // When the stream reports no available bytes, reading is skipped and the method falls
      // through to return null.
      if (is.available() > 0) {
        StringBuilder result = new StringBuilder();
        String line = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.defaultCharset()))) {
          while ((line = reader.readLine()) != null) {
            // Every line gets a trailing newline, so line endings become "\n" and any non-empty
            // result ends with one. For example, "a\r\nb" becomes "a\nb\n".
            result.append(line).append("\n");
          }
        }
        return result.toString();
      }
    } catch (Exception e) {
      Logging.e("Read resource exception, name=" + filename + " : " + e);
    }
    return null;
  }

  static HttpClient createHttpClient(android.content.Context context) {
    return HttpClientFactory.create(context);
  }

  static NetworkLinkInfo createNetworkLinkInfo(android.content.Context context) {
    return new NetworkLinkInfo(context);
  }

  static void loadBroadcastLibrary() {
    try {
      System.loadLibrary(LIBRARY_NAME);
      Logging.d("Found library " + LIBRARY_NAME);
    } catch (UnsatisfiedLinkError linkError) {
      Logging.e("Failed to load " + LIBRARY_NAME, linkError);
    }
  }
}

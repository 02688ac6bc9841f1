/*
 * Supplies trusted root certificates as PEM text to a native handle and keeps a gzip cache of the
 * device's system roots. When the handle is nonzero, a background thread first pushes the cached
 * roots. If those fail it falls back to the bundled default list, and if that fails too it reports
 * a failure. The thread then checks every hour whether the cache is missing or at least 24 hours
 * old; if so, it rereads the system store, pushes it and rewrites the cache. The cache file and
 * the timestamp in shared preferences are written only after the native side accepts the roots.
 */
package com.amazonaws.ivs.broadcast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

class CertValidator {
    /**
     * These limits go to the native side as maxCount: system and cached roots use the larger one
     * and the bundled list uses the smaller one.
     */
    private static final int CERT_COUNT_SYSTEM = 100;
    private static final int CERT_COUNT_DEFAULT = 30;
    private static final String CACHE_FILE_NAME = "amazon-ivs-broadcast-sdk-trusted-roots-cache.pem.gz";
    private static final Charset CHARSET = StandardCharsets.US_ASCII;
    /**
     * The worker checks this age only once per LOOP_INTERVAL_MS, so a refresh can start up to an
     * hour after the 24 hours have passed.
     */
    private static final long CACHE_UPDATE_INTERVAL_MS = TimeUnit.HOURS.toMillis(24);
    private static final long LOOP_INTERVAL_MS = TimeUnit.HOURS.toMillis(1);

    private final Context mContext;
    private final long mHandle;
    private final File mCacheFile;
    private final SharedPreferences mSharedPrefs;

    static {
        Platform.loadBroadcastLibrary();
    }

    CertValidator(Context context, long handle) {
        mContext = context.getApplicationContext();
        mHandle = handle;
        mCacheFile = new File(mContext.getCacheDir(), CACHE_FILE_NAME);
        mSharedPrefs = SDKSharedPrefs.getSharedPrefs(mContext);
        // A zero handle means nothing receives roots, so no worker is started and nothing is
        // loaded or cached.
        if (mHandle != 0) {
            Thread thread = new Thread(this::threadRunnable);
            thread.setName("IVS Stages certificate worker");
            thread.start();
        }
    }

    @Nullable
    String loadSystemRoots() {
        try {
            StringBuilder sb = new StringBuilder();
            // Builds one PEM block per alias in the Android CA store. The result is empty if no
            // keystore is returned, and null on any exception, so the caller skips this refresh.
            KeyStore ks = KeyStore.getInstance("AndroidCAStore");
            if (ks != null) {
                ks.load(null,null);
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
                    byte[] certEncoded = cert.getEncoded();
                    sb.append("-----BEGIN CERTIFICATE-----\n");
                    sb.append(Base64.encodeToString(certEncoded, Base64.DEFAULT));
                    // Makes sure the END marker starts on its own line, whatever the Base64 output
                    // ends with.
                    if (sb.charAt(sb.length() - 1) != '\n') {
                        sb.append('\n');
                    }
                    sb.append("-----END CERTIFICATE-----\n");
                }
            }
            return sb.toString();
        } catch (Exception x) {
            Logging.e("Error loading system certificates", x);
            return null;
        }
    }

    @Nullable
    String loadDefaultRoots() {
        try (InputStream stream = mContext.getResources().openRawResource(R.raw.ivs_default_trusted_ssl_root_list)) {
            StringBuilder sb = new StringBuilder();
            byte[] buf = new byte[65536];
            int r;
            while ((r = stream.read(buf, 0, buf.length)) > 0) {
                sb.append(new String(buf, 0, r, CHARSET));
            }
            return sb.toString();
        } catch (Exception x) {
            Logging.e("Error loading default certificates", x);
            return null;
        }
    }

    private void threadRunnable() {
        loadInitialRoots();
        for (;;) {
            // Example: with no stored timestamp, last is 0, so now minus 0 is at least 86,400,000
            // ms and the first pass rereads the system store. A missing cache file forces a reread
            // on every pass until a save succeeds.
            if (!mCacheFile.exists() || isTimeToUpdateFromSystem()) {
                String systemRoots = loadSystemRoots();
                if (systemRoots != null && setLoadedRootsImpl(mHandle, systemRoots, "system", CERT_COUNT_SYSTEM)) {
                    saveCacheRoots(systemRoots);
                }
            }
            try {
                Thread.sleep(LOOP_INTERVAL_MS);
            } catch (InterruptedException x) {
                Logging.w("Interrupted", x);
            }
        }
    }

    /**
     * Tries the cached roots, then the bundled defaults; the first set the native side accepts
     * wins, and the failure is reported only when both are absent or rejected.
     */
    private void loadInitialRoots() {
        String cacheRoots = loadCacheRoots();
        if (cacheRoots != null && setLoadedRootsImpl(mHandle, cacheRoots, "cached", CERT_COUNT_SYSTEM)) {
            return;
        }
        String defaultRoots = loadDefaultRoots();
        if (defaultRoots != null && setLoadedRootsImpl(mHandle, defaultRoots, "default", CERT_COUNT_DEFAULT)) {
            return;
        }
        setFailedToLoadRootsImpl(mHandle);
    }

    private boolean isTimeToUpdateFromSystem() {
        long now = System.currentTimeMillis();
        long last = mSharedPrefs.getLong("last_trusted_roots_cache_updated", 0L);
        return (now - last) >= CACHE_UPDATE_INTERVAL_MS;
    }

    @Nullable
    private String loadCacheRoots() {
        // Returns null when the file is missing or cannot be read or unzipped, which sends
        // loadInitialRoots on to the default list.
        if (!mCacheFile.exists()) {
            return null;
        }
        try (FileInputStream file = new FileInputStream(mCacheFile)) {
            try (GZIPInputStream gzip = new GZIPInputStream(file)) {
                StringBuilder sb = new StringBuilder();
                byte[] buf = new byte[65536];
                int r;
                while ((r = gzip.read(buf)) > 0) {
                    sb.append(new String(buf, 0, r, CHARSET));
                }
                return sb.toString();
            }
        } catch (Exception x) {
            Logging.w("Error loading trusted roots cache", x);
            return null;
        }
    }

    @SuppressLint("ApplySharedPref")
    private void saveCacheRoots(@NonNull String roots) {
        long now = System.currentTimeMillis();
        // Writes to a temp file named with the current time, then renames it over the cache, so
        // the cache is only ever replaced by a fully written file.
        File temp = new File(mContext.getCacheDir(), "ivs-stages-trusted-roots-cache-temp-" + now + ".pem.gz");
        try (FileOutputStream file = new FileOutputStream(temp)) {
            try (GZIPOutputStream gzip = new GZIPOutputStream(file)) {
                gzip.write(roots.getBytes(CHARSET));
            }
        } catch (Exception x) {
            Logging.w("Error saving trusted roots cache");
            return;
        }
        // If the rename fails, the timestamp is left unchanged, so a stale or missing cache is
        // retried on the next hourly pass.
        if (!temp.renameTo(mCacheFile)) {
            return;
        }
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putLong("last_trusted_roots_cache_updated", now);
        editor.commit();
    }

    private native boolean setLoadedRootsImpl(long handle, @NonNull String roots, @NonNull String source, int maxCount);
    private native void setFailedToLoadRootsImpl(long handle);
}

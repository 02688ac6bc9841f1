/*
 * Stores byte arrays in files under a named subdirectory of the app's files directory, each file
 * holding a fixed ASCII signature followed by a gzip stream of the data. readFile checks the
 * signature and then decompresses. writeFile writes a temporary sibling and renames it over the
 * target. deleteFile removes the file. All three find their file through resolveFileName, which
 * creates the directory only for writes. Failures come back as null or false rather than as
 * exceptions.
 */
package com.amazonaws.ivs.deviceconfig;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads, writes and deletes signed, gzip-compressed device config files
 * kept in a directory under the application's files directory.
 */
class DeviceConfig {
    DeviceConfig(Context context, String directoryName, long handle) {
        mContext = context;
        mDirectoryName = directoryName;
        mHandle = handle;
    }

    byte[] readFile(@NonNull String fileName) {
        File file = resolveFileName(fileName, true);
        if (file == null)
            return null;

        try (FileInputStream fileStream = new FileInputStream(file)) {
            byte[] signature = new byte[SIGNATURE.length];
            // read may return fewer bytes than asked for, so a short file and a wrong prefix both
            // become an IOException and end in the same catch that returns null.
            if (fileStream.read(signature) != signature.length
                || !Arrays.equals(signature, SIGNATURE))
                throw new IOException("Invalid signature");

            // The gzip reader wraps the same stream, so decompression starts right after the
            // signature bytes.
            try (GZIPInputStream gzipStream = new GZIPInputStream(fileStream)) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                for (;;) {
                    int r = gzipStream.read(buf);
                    // read returns -1 at end of stream; until then the output is built up in
                    // chunks of at most 16 KiB.
                    if (r <= 0)
                        break;

                    bos.write(buf, 0, r);
                }

                return bos.toByteArray();
            }
        } catch (IOException x) {
            Log.e(TAG, "Cannot read file " + file, x);
            return null;
        }
    }

    boolean writeFile(@NonNull String fileName, @NonNull byte[] data) {
        // To avoid corruption of files on the flash, first write to temporary, and in case of no errors
        // rename to the file we want.
        File fileTemp = resolveFileName(fileName + "-temp-save", false);
        if (fileTemp == null)
            return false;

        File fileReal = resolveFileName(fileName, false);
        if (fileReal == null)
            return false;

        try (FileOutputStream fileStream = new FileOutputStream(fileTemp)) {
            fileStream.write(SIGNATURE);
            // Closing the gzip stream writes the gzip trailer before the outer file stream is
            // closed.
            try (GZIPOutputStream gzipStream = new GZIPOutputStream(fileStream)) {
                gzipStream.write(data);
            }
        } catch (IOException x) {
            Log.e(TAG, "Cannot read file " + fileTemp, x);
            return false;
        }

        return fileTemp.renameTo(fileReal);
    }

    boolean deleteFile(@NonNull String fileName) {
        // Uses reading mode, so a missing directory yields false without being created.
        File file = resolveFileName(fileName, true);
        if (file == null)
            return false;

        return file.delete();
    }

    @Nullable
    private File resolveFileName(@NonNull String fileName, boolean isForReading) {
        File baseDir = mContext.getFilesDir();
        File fullDir = new File(baseDir, mDirectoryName);
        if (!fullDir.exists()) {
            if (isForReading)
                return null;

            fullDir.mkdirs();
        }

        // The returned File may not exist yet; for a read, opening it then throws
        // FileNotFoundException, which readFile turns into null.
        return new File(fullDir, fileName);
    }

    private final Context mContext;
    private final String mDirectoryName;
    private final long mHandle;

    private static final String TAG = "DeviceConfig";
    private static final byte[] SIGNATURE = "ivs-gzip".getBytes(StandardCharsets.US_ASCII);
}

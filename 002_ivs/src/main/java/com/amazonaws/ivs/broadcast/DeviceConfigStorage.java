package com.amazonaws.ivs.broadcast;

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
 * This class defines access to the file system used as a backing store for device-specific
 * configuration data.
 */
class DeviceConfigStorage {
    private static final String TAG = "DeviceConfig";
    /**
     * Every stored file starts with these 8 ASCII bytes ahead of the gzip data. readFile rejects
     * any file without them.
     */
    private static final byte[] SIGNATURE = "ivs-gzip".getBytes(StandardCharsets.US_ASCII);

    private final Context mContext;
    private final String mDirectoryName;
    private final long mHandle;

    DeviceConfigStorage(Context context,
                        String directoryName,
                        long handle)
    {
        mContext = context.getApplicationContext();
        mDirectoryName = directoryName;
        mHandle = handle;
    }

    /**
     * Returns null when the directory or file is missing, the signature does not match, or
     * decompression fails. An empty payload returns an empty array.
     */
    byte[] readFile(@NonNull String fileName) {
        final File file = resolveFileName(fileName, true);
        if (file == null) {
            return null;
        }

        try (FileInputStream fileStream = new FileInputStream(file)) {
            final byte[] signature = new byte[SIGNATURE.length];
            // A file shorter than the signature fails this check as well.
            if (fileStream.read(signature) != signature.length || !Arrays.equals(signature, SIGNATURE)) {
                throw new IOException("Invalid signature");
            }
            // Reuses the same file stream, so decompression starts right after the signature
            // bytes.
            try (GZIPInputStream gzipStream = new GZIPInputStream(fileStream)) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                final byte[] buf = new byte[16384];
                int r;
                while ((r = gzipStream.read(buf)) > 0) {
                    bos.write(buf, 0, r);
                }
                return bos.toByteArray();
            }
        } catch (IOException x) {
            Log.e(TAG, "Cannot read file " + file, x);
        }
        return null;
    }

    /**
     * Writes "<name>-temp-save" first and then renames it over the real file. Returns false if
     * resolving, writing or renaming fails.
     */
    boolean writeFile(@NonNull String fileName, @NonNull byte[] data) {
        final File fileTemp = resolveFileName(fileName + "-temp-save", false);
        if (fileTemp == null) {
            return false;
        }

        final File fileReal = resolveFileName(fileName, false);
        if (fileReal == null) {
            return false;
        }

        try (FileOutputStream fileStream = new FileOutputStream(fileTemp)) {
            fileStream.write(SIGNATURE);
            try (GZIPOutputStream gzipStream = new GZIPOutputStream(fileStream)) {
                gzipStream.write(data);
            }
        } catch (IOException x) {
            Log.e(TAG, "Cannot read file " + fileTemp, x);
            return false;
        }

        return fileTemp.renameTo(fileReal);
    }

    /**
     * Uses read-mode resolution, so a missing directory returns false without being created.
     */
    boolean deleteFile(@NonNull String fileName) {
        final File file = resolveFileName(fileName, true);
        if (file == null) {
            return false;
        }
        return file.delete();
    }

    /**
     * Resolves a file name to a file inside the storage directory under the app's files directory.
     * For reading, returns null if the directory does not exist; otherwise the directory is created.
     * @param fileName File name.
     * @param isForReading Whether this resolution is used to read a file in.
     * @return A File object for the given file.
     */
    @Nullable
    private File resolveFileName(@NonNull String fileName, boolean isForReading) {
        File baseDir = mContext.getFilesDir();
        File fullDir = new File(baseDir, mDirectoryName);

        if (!fullDir.exists()) {
            if (isForReading)
                return null;
            fullDir.mkdirs();
        }

        return new File(fullDir, fileName);
    }
}

/*
 * Stores byte blobs as files in a named folder under the app's private files directory. Each file
 * is the fixed SIGNATURE followed by the gzip-compressed data: writeFile builds this in a
 * temporary file and renames it into place, and readFile checks the signature before
 * decompressing. Missing folders, bad signatures and I/O errors give null or false instead of an
 * exception.
 */
package com.amazonaws.ivs.player;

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

class DeviceConfigStorage {

    private static final String TAG = "DeviceConfig";

    DeviceConfigStorage(Context context, String directoryName, long handle) {
        mContext = context.getApplicationContext();
        mDirectoryName = directoryName;
        mHandle = handle;
    }

    /**
     * Returns null if the folder does not exist, the file is shorter than the signature, the
     * signature differs, or reading fails. Otherwise it decompresses in 16 KiB chunks until read
     * returns zero or less.
     */
    byte[] readFile(@NonNull String fileName) {
        File file = resolveFileName(fileName, true);
        if (file == null)
            return null;
        try {
            try (FileInputStream fileStream = new FileInputStream(file)) {
                byte[] signature = new byte[SIGNATURE.length];
                if ((fileStream.read(signature) != signature.length) || !Arrays.equals(signature, SIGNATURE))
                    throw new IOException("Invalid signature");
                try (GZIPInputStream gzipStream = new GZIPInputStream(fileStream)) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[16384];
                    int r;
                    while ((r = gzipStream.read(buf)) > 0) {
                        bos.write(buf, 0, r);
                    }
                    return bos.toByteArray();
                }
            }
        } catch (IOException x) {
            Log.e(TAG, "Cannot read file " + file, x);
            return null;
        }
    }

    /**
     * The data goes to "<name>-temp-save" first, so a failed write leaves any existing file
     * untouched; the result is that of the final rename.
     */
    boolean writeFile(@NonNull String fileName, @NonNull byte[] data) {
        File fileTemp = resolveFileName(fileName + "-temp-save", false);
        if (fileTemp == null)
            return false;
        File fileReal = resolveFileName(fileName, false);
        if (fileReal == null)
            return false;
        try {
            try (FileOutputStream fileStream = new FileOutputStream(fileTemp)) {
                fileStream.write(SIGNATURE);
                // Closing the gzip stream before the file stream writes the gzip trailer into the
                // file.
                try (GZIPOutputStream gzipStream = new GZIPOutputStream(fileStream)) {
                    gzipStream.write(data);
                }
            }
        } catch (IOException x) {
            Log.e(TAG, "Cannot read file " + fileTemp, x);
            return false;
        }
        return fileTemp.renameTo(fileReal);
    }

    /**
     * Returns false when the folder or the file does not exist, or the delete fails.
     */
    boolean deleteFile(@NonNull String fileName) {
        File file = resolveFileName(fileName, true);
        return file != null && file.delete();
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
        return new File(fullDir, fileName);
    }

    private final Context mContext;
    private final String mDirectoryName;
    @SuppressWarnings({"FieldCanBeLocal", "FieldMayBeFinal"})
    private final long mHandle;

    /**
     * Fixed ASCII prefix that readFile requires at the start of every file.
     */
    private final static byte[] SIGNATURE = "ivs-gzip".getBytes(StandardCharsets.US_ASCII);
}

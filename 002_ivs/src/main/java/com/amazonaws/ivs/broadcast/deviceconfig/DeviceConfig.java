/*
 * Stores byte blobs as files in a named subdirectory of the app's private files directory. Each
 * file holds an ASCII signature followed by the gzip-compressed data. Writes go to a sibling temp
 * file that is then renamed onto the target name, while reads check the signature before
 * inflating. All three operations locate files through resolveFileName, which creates the
 * subdirectory only when writing. Failures are logged and returned as null or false instead of
 * thrown.
 */
package com.amazonaws.ivs.broadcast.deviceconfig;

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

class DeviceConfig
{
    DeviceConfig(Context context, String directoryName, long handle)
    {
        mContext = context.getApplicationContext();
        mDirectoryName = directoryName;
        mHandle = handle;
    }

    byte[] readFile(@NonNull String fileName)
    {
        File file = resolveFileName(fileName, true);
        if (file == null) return null;

        byte[] ret;
        byte[] signature = new byte[SIGNATURE.length];
        try(FileInputStream fileStream = new FileInputStream(file))
        {
            // A short read or a different prefix takes the same path as any I/O error, so a file
            // written without the signature reads as null.
            if (fileStream.read(signature) != signature.length || !Arrays.equals(signature, SIGNATURE))
                throw new IOException("Invalid signature");

            try(GZIPInputStream gzipStream = new GZIPInputStream(fileStream); ByteArrayOutputStream bos = new ByteArrayOutputStream())
            {
                byte[] buf = new byte[16384];
                int r;
                // Copies in 16384-byte chunks until read returns -1 at the end of the gzip data.
                while ((r = gzipStream.read(buf)) > 0)
                {
                    bos.write(buf, 0, r);
                }
                ret = bos.toByteArray();
            }
        }
        catch(IOException x)
        {
            Log.e(TAG, "Cannot read file " + file, x);
            return null;
        }

        return ret;
    }

    boolean writeFile(@NonNull String fileName, @NonNull byte[] data)
    {
        File fileTemp = resolveFileName(fileName + "-temp-save", false);
        if (fileTemp == null) return false;
        File fileReal = resolveFileName(fileName, false);
        if (fileReal == null) return false;

        // Write to a temporary file first, then rename it over the real one
        try(FileOutputStream fileStream = new FileOutputStream(fileTemp))
        {
            fileStream.write(SIGNATURE);

            // Closing the gzip stream writes the gzip trailer, and the nesting closes it before
            // the file stream.
            try(GZIPOutputStream gzipStream = new GZIPOutputStream(fileStream))
            {
                gzipStream.write(data);
            }
        }
        catch(IOException x)
        {
            Log.e(TAG, "Cannot read file " + fileTemp, x);
            return false;
        }

        // The rename runs only after both streams have closed without error, so a failed write
        // leaves any existing file at the real name unchanged.
        return fileTemp.renameTo(fileReal);
    }

    boolean deleteFile(@NonNull String fileName)
    {
        File file = resolveFileName(fileName, true);
        if (file == null) return false;
        return file.delete();
    }
    
    /**
     * Returns null only when reading and the directory is missing; the result of mkdirs is not
     * checked, so a failed create surfaces when the file is opened.
     */
    @Nullable
    private File resolveFileName(@NonNull String fileName, boolean isForReading)
    {
        File baseDir = mContext.getFilesDir();
        File fullDir = new File(baseDir, mDirectoryName);

        if (!fullDir.exists())
        {
            if (isForReading) return null;
            fullDir.mkdirs();
        }

        return new File(fullDir, fileName);
    }

    private final Context mContext;
    private final String mDirectoryName;
    private final long mHandle;
    /**
     * Eight bytes, compared byte for byte in readFile.
     */
    private static final byte[] SIGNATURE = "ivs-gzip".getBytes(StandardCharsets.US_ASCII);
    private static final String TAG = "DeviceConfig";
}

/*
 * Decodes video through the inherited Android decoder and can also copy each incoming H.264 frame
 * to a file. The constructor opens the dump file only when the ivs.dump_bitstream system property
 * is true and the codec is H.264. decode writes each frame's bytes to that file and then passes
 * the frame on unchanged.
 */
package com.amazonaws.ivs.webrtc;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class IVSVideoDecoder extends AndroidVideoDecoder {
    private static final String TAG = "IVSVideoDecoderWrapper";
    /**
     * Boolean.getBoolean reads the system property once, when the class is initialised.
     */
    final static boolean DUMP_BITSTREAM = Boolean.getBoolean("ivs.dump_bitstream");
    @Nullable
    private FileOutputStream bitstreamDump;
    /**
     * Static, so successive decoders write to distinct file names.
     */
    private static int bitstreamDumpIndex = 0;

    IVSVideoDecoder(MediaCodecWrapperFactory mediaCodecWrapperFactory, String codecName, VideoCodecMimeType codecType,
                    int colorFormat, @Nullable EglBase.Context sharedContext) {
        super(mediaCodecWrapperFactory, codecName, codecType, colorFormat, sharedContext);

        // Dump bitstream
        if (DUMP_BITSTREAM && codecType.equals(VideoCodecMimeType.H264)) {
            try {
                Context context = ContextUtils.getApplicationContext();
                Date currentTime = Calendar.getInstance().getTime();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_hh:mm:ss", Locale.US);
                String strDate = dateFormat.format(currentTime);
                // For example, the first decoder writes "recv-<date>-0.h264" and the next one
                // "recv-<date>-1.h264".
                String filename = String.join("-",
                        "recv",
                        strDate,
                        Integer.toString(bitstreamDumpIndex))
                        + ".h264";
                bitstreamDumpIndex++;
                // The file goes in the app's external Downloads files directory. An existing file
                // with the same name is deleted first.
                File dumpFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
                if (dumpFile.exists()) {
                    dumpFile.delete();
                }
                bitstreamDump = new FileOutputStream(dumpFile);

                Logging.d(TAG, "Logging bitstream to: " + dumpFile.getAbsolutePath());
            } catch (Exception e) {
                // On any failure bitstreamDump stays null, so decode skips dumping and decoding
                // goes on as normal.
                Logging.e(TAG, "Failed to open file for bitstream dumping");
            }
        }
    }

    @Override
    public VideoCodecStatus decode(EncodedImage frame, DecodeInfo info) {

        // Dump bitstream
        if (bitstreamDump != null) {
            try {
                // Copies the remaining bytes through a duplicate, so the frame buffer's position
                // is unchanged when super.decode reads it.
                byte[] data = new byte[frame.buffer.remaining()];
                frame.buffer.duplicate().get(data);
                bitstreamDump.write(data);
            } catch (Exception e) {
                // A write failure is only logged; the frame is still decoded.
                Logging.w(TAG, "Failed to dump bitstream");
            }
        }

        return super.decode(frame, info);
    }
}

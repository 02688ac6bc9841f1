/*
 * Reports which video encoders can serve a given configuration: H264 always, and H265 when the
 * device lists a capable HEVC encoder. Each request checks H265 against the platform codec list,
 * which is read once per process. If no encoder fits, an H264 result and an H265 error go straight
 * to the caller on the main thread. Otherwise the callback is stored under a random UUID and the
 * native handle is asked to gather codecs; onAvailableCodecs later posts that request's results to
 * the main thread. release frees the native handle once, and the finalizer calls it for instances
 * that were never released.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * This is the CodecDiscovery class
 */
public class CodecDiscovery implements Releasable {

    static {
        Platform.loadBroadcastLibrary();
    }

    public static class Result {
        @NonNull
        public String videoCodecName;
        @Nullable
        public BroadcastConfiguration.Video configuration;
        @Nullable
        public BroadcastException exception;

        Result(@NonNull BroadcastConfiguration.Video configuration) {
            this.videoCodecName = configuration.getCodec().name;
            // A successful result locks the configuration it carries.
            configuration.isLocked = true;
            this.configuration = configuration;
        }

        Result(@NonNull String videoCodecName, @NonNull BroadcastException exception) {
            this.videoCodecName = videoCodecName;
            this.exception = exception;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long handle = 0;
    /**
     * Pending callbacks keyed by the UUID passed to gatherCodecs; every method that touches the
     * map is synchronized on this object.
     */
    private final Map<String, TypedLambda<List<Result>>> callbacks = new HashMap<>();

    /**
     * Constructor.
     * @param context A context.
     */
    public CodecDiscovery(Context context) {
        Analytics.setup(context);
        handle = instantiate(context.getApplicationContext());
    }

    /**
     * Test encoder compatibility dynamically by specifying the desired video configuration, a
     * customer ID, and a callback that is called once encoder instances have been detected.
     * @param customerID A customer ID.
     * @param videoConfig The desired video configuration.
     * @param callback A callback that is invoked once encoder instances have been detected.
     */
    @AmazonIVSBetaAPICodecDiscovery
    public synchronized void gatherAvailableCodecs(@NonNull String customerID, @NonNull BroadcastConfiguration.Video videoConfig, @NonNull TypedLambda<List<Result>> callback) {
        // Starts from the standard landscape preset, replaces its video section with one built
        // from the caller's settings, and forces the codec to H264.
        BroadcastConfiguration config = new BroadcastConfiguration(Presets.Configuration.STANDARD_LANDSCAPE);
        config.video = new BroadcastConfiguration.Video(videoConfig);
        config.video.setCodec(new VideoCodec("H264"));

        List<Result> results = new ArrayList<>();
        results.add(new Result(config.video));

        // The size is cast to int for the capability check, so a 1280.0 x 720.0 size at 30 fps is
        // queried as 1280x720 at 30.
        H265DiscoveryResult result = supportedH265CodecName(config.video);
        Analytics.emitCodecDiscoveryResult("CodecDiscovery", "H265", "mediacodec-report", result.encoderName, (int)videoConfig.getSize().x, (int)videoConfig.getSize().y, videoConfig.getTargetFramerate(), videoConfig.getKeyframeInterval(), videoConfig.getInitialBitrate(), videoConfig.isUseBFrames(), result.isSupported, result.unsupportedReason);
        if(!result.isSupported) {
            results.add(new Result("H265", new BroadcastException("CodecDiscovery", ErrorType.ERROR_NOT_AVAILABLE, 0, "H265 is not supported on this device", false)));
            // Posting to the main-thread handler matches the thread used for native results.
            handler.post(() -> callback.op(Collections.unmodifiableList(results)));
        } else {
            // On this path the locally built H264 entry is not delivered; the caller gets only the
            // array that onAvailableCodecs receives.
            if (handle != 0) {
                String callbackUUID = UUID.randomUUID().toString();
                callbacks.put(callbackUUID, callback);
                gatherCodecs(handle, customerID, config, result.encoderName, callbackUUID);
            } else {
                // Once the instance is released, the callback is not stored, so this request never
                // gets an answer.
                Logging.w("CodecDiscovery has been released, can't gather codecs");
            }
        }
    }

    /**
     * Takes the callback out of the map before posting, so each request is answered at most once;
     * an unknown or already used UUID only logs a warning.
     */
    private synchronized void onAvailableCodecs(String callbackUUID, Result[] results) {
        TypedLambda<List<Result>> callback = callbacks.get(callbackUUID);
        if (callback == null) {
            Logging.w("CodecDiscovery - Callback not found");
            return;
        }
        callbacks.remove(callbackUUID);
        handler.post(() -> callback.op(Arrays.asList(results)));
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (handle != 0) {
                Logging.e("CodecDiscovery not released, releasing from finalizer");
            }
            release();
        } finally {
            super.finalize();
        }
    }

    @Override
    public synchronized void release() {
        // A zero handle means the instance is already released, so repeated calls do nothing.
        if (handle == 0)
            return;

        releaseImpl(handle);
        handle = 0;
    }

    private static class H265DiscoveryResult {
        boolean isSupported = false;
        String encoderName = null;
        String unsupportedReason = null;
    }

    /**
     * Filled on first use and shared by all instances; it is only accessed inside the static
     * synchronized method.
     */
    private static MediaCodecInfo[] cachedMediaCodecInfos;

    @NonNull
    private static synchronized H265DiscoveryResult supportedH265CodecName(BroadcastConfiguration.Video videoConfig) {
        if (cachedMediaCodecInfos == null) {
            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            cachedMediaCodecInfos = mediaCodecList.getCodecInfos();
        }

        H265DiscoveryResult result = new H265DiscoveryResult();
        // Overwritten each time a candidate fails, so the returned reason describes the last HEVC
        // type checked; it keeps this default if no encoder lists HEVC.
        result.unsupportedReason = "No H265 codecs found";
        for (MediaCodecInfo codecInfo : cachedMediaCodecInfos) {
            if (!codecInfo.isEncoder() || result.isSupported) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (!type.equalsIgnoreCase("video/hevc") && !type.equalsIgnoreCase("video/x265")) {
                    continue;
                }

                MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type);
                if (capabilities == null) {
                    result.unsupportedReason = "MediaCodecInfo.getCapabilitiesForType returned null";
                    continue;
                }

                MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                if (videoCapabilities == null) {
                    result.unsupportedReason = "MediaCodecInfo.CodecCapabilities.getVideoCapabilities returned null";
                    continue;
                }

                // The first encoder that supports this width, height and frame rate wins, and its
                // name is returned at once.
                if (videoCapabilities.areSizeAndRateSupported((int)videoConfig.getSize().x, (int)videoConfig.getSize().y, videoConfig.getTargetFramerate())) {
                    result.isSupported = true;
                    result.encoderName = codecInfo.getName();
                    return result;
                }
                result.unsupportedReason = "MediaCodecInfo.VideoCapabilities.areSizeAndRateSupported returned false";
            }
        }
        return result;
    }

    private native long instantiate(Context context);
    private native void releaseImpl(long handle);
    private native void gatherCodecs(long handle, String customerId, BroadcastConfiguration config, String codecName, String callback);
}

/*
 * Chooses and builds video decoders for H264 and VP8 from the device's MediaCodecList. For each
 * type it prefers a hardware decoder and falls back to software. Every candidate must decode the
 * type and offer one of the accepted decoder color formats. getSupportedCodecs builds the ordered
 * list of formats to advertise, and createDecoder builds an AndroidVideoDecoder that shares the
 * given EGL context. Both query the codec list again on every call.
 */
package com.amazonaws.ivs.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class IVSVideoDecoderFactory implements VideoDecoderFactory {
    private final static String TAG = "MediaCodecVideoDecoderFactory";

    private final static VideoCodecMimeType[] CODEC_TYPE_LIST = {
        VideoCodecMimeType.H264,
        VideoCodecMimeType.VP8
    };

    public IVSVideoDecoderFactory(@Nullable EglBase.Context sharedContext) {
        this.sharedContext = sharedContext;
    }

    @Nullable
    @Override
    public VideoDecoder createDecoder(VideoCodecInfo codecType) {
        MediaCodecList deviceCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        // valueOf throws IllegalArgumentException for a name that is not a VideoCodecMimeType
        // constant.
        VideoCodecMimeType type = VideoCodecMimeType.valueOf(codecType.getName());

        MediaCodecInfo info = findCodecForType(deviceCodecList, type, false /* allowSoftware */);

        // Prefer a hardware decoder; fall back to software if none is available.
        if (info == null) {
            info = findCodecForType(deviceCodecList, type, true /* allowSoftware */);
            if (info == null) {
                // When the type has no decoder at all, the result is null rather than an
                // exception.
                return null;
            }
        }
        MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type.mimeType());

        // Every decoder gets the shared EGL context, which may be null.
        return new AndroidVideoDecoder(new MediaCodecWrapperFactoryImpl(), info.getName(), type,
                MediaCodecUtils.selectColorFormat(MediaCodecUtils.DECODER_COLOR_FORMATS, capabilities), sharedContext);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        MediaCodecList deviceCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        List<VideoCodecInfo> supportedCodecInfos = new ArrayList<VideoCodecInfo>();
        // Generate a list of supported codecs in order of preference:
        // H264 (high profile first), and then VP8.
        Set<VideoCodecMimeType> supportedMimeTypes = new HashSet<>();
        // The hardware pass runs in CODEC_TYPE_LIST order, and a high-profile H264 entry is placed
        // just before the baseline one.
        for (VideoCodecMimeType codecType : CODEC_TYPE_LIST) {
            MediaCodecInfo codec = findCodecForType(deviceCodecList, codecType, false /* allowSoftware */);

            if (codec != null) {
                final boolean isH264HighProfileSupported = codecType == VideoCodecMimeType.H264 && isH264HighProfileSupported(codec);
                if (isH264HighProfileSupported) {
                    saveCodec(supportedCodecInfos, supportedMimeTypes, codecType, true /* isHighProfile */);
                }
                saveCodec(supportedCodecInfos, supportedMimeTypes, codecType, false /* isHighProfile */);
            }
        }

        // For any type without a hardware decoder, fall back to software decoders.
        if (!supportedMimeTypes.contains(VideoCodecMimeType.H264)) {
            VideoCodecMimeType codecType = VideoCodecMimeType.H264;
            MediaCodecInfo codec = findCodecForType(deviceCodecList, codecType, true /* allowSoftware */);
            if (codec != null) {
                // High profile for a software decoder is also decided only by the codec name.
                final boolean isH264HighProfileSupported = isH264HighProfileSupported(codec);
                if (isH264HighProfileSupported) {
                    saveCodec(supportedCodecInfos, supportedMimeTypes, codecType, true /* isHighProfile */);
                }
                saveCodec(supportedCodecInfos, supportedMimeTypes, codecType, false /* isHighProfile */);
            }
        }
        if (!supportedMimeTypes.contains(VideoCodecMimeType.VP8)) {
            VideoCodecMimeType codecType = VideoCodecMimeType.VP8;
            MediaCodecInfo codec = findCodecForType(deviceCodecList, codecType, true /* allowSoftware */);
            if (codec != null) {
                saveCodec(supportedCodecInfos, supportedMimeTypes, codecType, false /* isHighProfile */);
            }
        }

        return supportedCodecInfos.toArray(new VideoCodecInfo[0]);
    }

    private void saveCodec(List<VideoCodecInfo> supportedCodecInfos,
            Set<VideoCodecMimeType> supportedMimeTypes, VideoCodecMimeType codecType, boolean isHighProfile) {
        // Adds one advertised entry and marks its type as covered; the set ignores a type that is
        // already present.
        final VideoCodecInfo codecInfo =
                new VideoCodecInfo(codecType.name(), MediaCodecUtils.getCodecProperties(codecType, isHighProfile));
        supportedCodecInfos.add(codecInfo);
        supportedMimeTypes.add(codecType);
    }

    @Nullable
    private MediaCodecInfo findCodecForType(
        MediaCodecList deviceCodecList, VideoCodecMimeType type, boolean allowSoftware
    ) {
        MediaCodecInfo[] infoList;
        try {
            // A failing query is logged and treated as having no decoder for this type.
            infoList = deviceCodecList.getCodecInfos();
        } catch (Exception x) {
            Logging.e(TAG, "Cannot retrieve decoder codec info", x);
            return null;
        }
        // Returns the first match in list order, skipping null entries and encoders.
        for (MediaCodecInfo info : infoList) {
            if (info == null || info.isEncoder()) {
                continue;
            }

            if (isSupportedCodec(info, type, allowSoftware)) {
                return info;
            }
        }
        return null; // No support for this type.
    }

    // Returns true if the given MediaCodecInfo indicates a supported decoder for the given type.
    private boolean isSupportedCodec(MediaCodecInfo info, VideoCodecMimeType type, boolean allowSoftware) {
        if (!MediaCodecUtils.codecSupportsType(info, type)) {
            return false;
        }
        // Check for a supported color format.
        if (MediaCodecUtils.selectColorFormat(
                    MediaCodecUtils.DECODER_COLOR_FORMATS, info.getCapabilitiesForType(type.mimeType()))
            == null) {
            return false;
        }
        // Software decoders pass only when allowSoftware is true.
        return allowSoftware || MediaCodecUtils.isHardwareAccelerated(info);
    }

    // Returns true if the given decoder is known to support H264 High Profile.
    private boolean isH264HighProfileSupported(MediaCodecInfo info) {
        String name = info.getName();
        // Decided only from the codec name: the first prefix needs API level 23 (M) or higher, the
        // second always qualifies, and any other name never does.
        if (name.startsWith("OMX.Exynos.")) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        }
        if (name.startsWith("OMX.qcom.")) {
            return true;
        }
        return false;
    }
    
    /**
     * Null is accepted and passed unchanged to each decoder.
     */
    @Nullable
    private final EglBase.Context sharedContext;
}

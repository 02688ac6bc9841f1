/*
 * Turns Android MediaCodec profile and level constants into the string parameter maps that WebRTC
 * uses for H.264, H.265 and AV1, and parses an H.264 profile-level-id string back into a
 * CodecProfileLevel. getCodecParamsForProfileLevel picks a per-codec builder by codec type. Each
 * builder calls the small mapping switches below it, and each switch turns one constant into its
 * string form. getSortedCodecProfiles cuts a codec's advertised profile/level pairs down to one
 * entry per profile. There is no instance state; the only shared values are the constant arrays
 * and the flag that forces the H.264 level.
 */
package com.amazonaws.ivs.webrtc;

import static android.media.MediaCodecInfo.CodecProfileLevel.*;

import android.media.MediaCodecInfo;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class IVSCodecHelpers {
    /**
     * Lists H.264 and VP8 only. The H.265 and AV1 builders below exist, but their types are not in
     * this array.
     */
    static final VideoCodecMimeType[] SUPPORTED_CODEC_TYPES = new VideoCodecMimeType[]{
            VideoCodecMimeType.H264,
            VideoCodecMimeType.VP8,
    };

    /**
     * Holds only the HEVC Main profile constant.
     */
    static final Integer[] SUPPORTED_H265_PROFILES = new Integer[]{
            HEVCProfileMain,
    };

    /**
     * Because this is true, getH264ProfileLevelIdString always emits level 3.1 ("1f"), whatever
     * level the codec reports.
     */
    private static final boolean H264_FORCE_LEVEL_31 = true;


    /**
     * Returns the profiles sorted by profile, keeping only the highest level of each profile.
     */
    static List<MediaCodecInfo.CodecProfileLevel> getSortedCodecProfiles(MediaCodecInfo.CodecCapabilities codecCapabilities) {
        // Sorts a copy, so the capabilities object's own profileLevels array keeps its order.
        MediaCodecInfo.CodecProfileLevel[] profiles = Arrays
                .copyOf(codecCapabilities.profileLevels, codecCapabilities.profileLevels.length);
        // Sorts ascending by profile, and within one profile descending by level. The first entry
        // met for each profile is therefore its highest level.
        Arrays.sort(profiles, (o1, o2) -> {
            if (o1.profile != o2.profile) {
                return Integer.compare(o1.profile, o2.profile);
            } else {
                return -Integer.compare(o1.level, o2.level);
            }
        });
        // Tracks profiles already emitted; get returns false for an unseen key, so only the first
        // entry per profile is kept. For example, (High, 3.1), (Baseline, 4.1), (High, 5.1) give
        // [(Baseline, 4.1), (High, 5.1)]. An empty array gives an empty list.
        SparseBooleanArray profileToProfileFilter = new SparseBooleanArray();
        ArrayList<MediaCodecInfo.CodecProfileLevel> returnArray = new ArrayList<>();
        for (MediaCodecInfo.CodecProfileLevel profileLevel : profiles) {
            if (!profileToProfileFilter.get(profileLevel.profile)) {
                profileToProfileFilter.put(profileLevel.profile, true);
                returnArray.add(profileLevel);
            }
        }
        return returnArray;
    }

    static Map<String, String> getH264ParamsForProfileLevel(MediaCodecInfo.CodecProfileLevel profileLevel) {
        // This is an empty string when the profile is not one of the five handled below. The other
        // two keys are fixed values.
        String profileLevelIdString = getH264ProfileLevelIdString(profileLevel);

        Map<String, String> params = new HashMap<>();
        params.put("level-asymmetry-allowed", "1");
        params.put("packetization-mode", "1");
        params.put("profile-level-id", profileLevelIdString);

        return params;
    }

    static Map<String, String> getH265ParamsForProfileLevel(MediaCodecInfo.CodecProfileLevel profileLevel) {
        // Level, profile and tier are mapped separately. The tier is read from the level constant,
        // because the MediaCodec HEVC level constants come in main-tier and high-tier forms.
        String levelIDString = getH265LevelString(profileLevel);
        String profileString = getH265ProfileString(profileLevel);
        String tierString = getH265TierString(profileLevel);

        Map<String, String> params = new HashMap<>();
        params.put("level-id", levelIDString);
        params.put("profile-id", profileString);
        params.put("tier-flag", tierString);
        // tx-mode is the same for every profile and level.
        params.put("tx-mode", "SRST");

        return params;
    }

    static Map<String, String> getAV1ParamsForProfileLevel(MediaCodecInfo.CodecProfileLevel profileLevel) {
        // Same pattern as H.265, using the AV1 mapping functions below.
        String levelIDString = getAV1LevelString(profileLevel);
        String profileString = getAV1ProfileString(profileLevel);
        String tierString = getAV1TierString(profileLevel);

        Map<String, String> params = new HashMap<>();
        params.put("level-idx", levelIDString);
        params.put("profile", profileString);
        params.put("tier", tierString);

        return params;
    }

    /**
     * Main10 maps to "2". Main8 and every other profile fall through to "1".
     */
    static String getAV1ProfileString(MediaCodecInfo.CodecProfileLevel profileLevel) {
        switch (profileLevel.profile) {
            case AV1ProfileMain10:
                return "2";
            case AV1ProfileMain8:
            default:
                return "1";
        }
    }

    /**
     * The switch has only a default branch, so every input returns "0".
     */
    static String getAV1TierString(MediaCodecInfo.CodecProfileLevel profileLevel) {
        switch (profileLevel.profile) {
            default:
                return "0";
        }
    }

    /**
     * Maps each listed AV1 level constant to an ascending index, e.g. AV1Level4 gives "8". Any
     * level not listed, including unknown values, takes the default "5".
     */
    static String getAV1LevelString(MediaCodecInfo.CodecProfileLevel profileLevel) {
       switch (profileLevel.level) {
           case AV1Level2:
               return "0";
           case AV1Level21:
               return "1";
           case AV1Level22:
               return "2";
           case AV1Level23:
               return "3";
           case AV1Level3:
               return "4";
           case AV1Level32:
               return "6";
           case AV1Level33:
               return "7";
           case AV1Level4:
               return "8";
           case AV1Level41:
               return "9";
           case AV1Level42:
               return "10";
           case AV1Level43:
               return "11";
           case AV1Level5:
               return "12";
           case AV1Level51:
               return "13";
           case AV1Level52:
               return "14";
           case AV1Level53:
               return "15";
           case AV1Level6:
               return "16";
           case AV1Level61:
               return "17";
           case AV1Level62:
               return "18";
           case AV1Level63:
               return "19";
           case AV1Level7:
               return "20";
           case AV1Level71:
               return "21";
           case AV1Level72:
               return "22";
           case AV1Level73:
               return "23";
           default:
                return "5";
        }
    }

    /**
     * Any profile not listed, including plain Main, gives "1".
     */
    static String getH265ProfileString(MediaCodecInfo.CodecProfileLevel profileLevel) {
        switch (profileLevel.profile) {
            case HEVCProfileMain10: return "2";
            case HEVCProfileMain10HDR10: return "3";
            case HEVCProfileMain10HDR10Plus: return "4";
            default: return "1";
        }
    }

    /**
     * Each high-tier level constant gives "1". Main-tier and unknown levels give "0".
     */
    static String getH265TierString(MediaCodecInfo.CodecProfileLevel profileLevel) {
        switch (profileLevel.level) {
            case HEVCHighTierLevel1:
            case HEVCHighTierLevel2:
            case HEVCHighTierLevel21:
            case HEVCHighTierLevel3:
            case HEVCHighTierLevel31:
            case HEVCHighTierLevel4:
            case HEVCHighTierLevel41:
            case HEVCHighTierLevel5:
            case HEVCHighTierLevel51:
            case HEVCHighTierLevel52:
            case HEVCHighTierLevel6:
            case HEVCHighTierLevel61:
            case HEVCHighTierLevel62:
                return "1";
            default:
                return "0";
        }
    }

    /**
     * Main and high tier share one value per level. The value rises by 30 per major level and by 3
     * per minor step, so 4 gives "120" and 4.1 gives "123". Unlisted levels get "30".
     */
    static String getH265LevelString(MediaCodecInfo.CodecProfileLevel profileLevel) {
        switch (profileLevel.level) {
            case HEVCMainTierLevel2:
            case HEVCHighTierLevel2:
                return "60";
            case HEVCMainTierLevel21:
            case HEVCHighTierLevel21:
                return "63";
            case HEVCMainTierLevel3:
            case HEVCHighTierLevel3:
                return "90";
            case HEVCMainTierLevel31:
            case HEVCHighTierLevel31:
                return "93";
            case HEVCMainTierLevel4:
            case HEVCHighTierLevel4:
                return "120";
            case HEVCMainTierLevel41:
            case HEVCHighTierLevel41:
                return "123";
            case HEVCMainTierLevel5:
            case HEVCHighTierLevel5:
                return "150";
            case HEVCMainTierLevel51:
            case HEVCHighTierLevel51:
                return "153";
            case HEVCMainTierLevel52:
            case HEVCHighTierLevel52:
                return "156";
            case HEVCMainTierLevel6:
            case HEVCHighTierLevel6:
                return "180";
            case HEVCMainTierLevel61:
            case HEVCHighTierLevel61:
                return "183";
            case HEVCMainTierLevel62:
            case HEVCHighTierLevel62:
                return "186";
            default:
                return "30";
        }
    }

    /**
     * VP8, VP9 and any other type get a new empty map rather than null.
     */
    static Map<String, String> getCodecParamsForProfileLevel(VideoCodecMimeType mimeType, MediaCodecInfo.CodecProfileLevel profileLevel) {
        switch (mimeType) {
            case H264:
                return getH264ParamsForProfileLevel(profileLevel);
            case H265:
                return getH265ParamsForProfileLevel(profileLevel);
            case AV1:
                return getAV1ParamsForProfileLevel(profileLevel);
            case VP8:
            case VP9:
            default:
                return new HashMap<>();
        }
    }

    static String getH264ProfileLevelIdString(MediaCodecInfo.CodecProfileLevel profileLevel) {
        // The result is four hex digits for the profile followed by two for the level. An
        // unhandled profile returns "" before any level is chosen.
        String n = "";

        switch (profileLevel.profile) {
            case AVCProfileBaseline: n = "4200"; break;
            case AVCProfileConstrainedHigh: n = "640c"; break;
            case AVCProfileConstrainedBaseline: n = "42e0"; break;
            case AVCProfileHigh: n = "6400"; break;
            case AVCProfileMain: n = "4d00"; break;
            default: return "";
        }

        // Optionally we can force the level.
        int level = (profileLevel.level > AVCLevel52 ? AVCLevel52 : profileLevel.level);
        if (H264_FORCE_LEVEL_31) {
            level = AVCLevel31;
        }

        // Example: profile High with the forced level 3.1 gives "6400" + "1f" = "64001f". The
        // default branch also appends "1f".
        switch (level) {
            case AVCLevel1: n += Integer.toHexString(0x0a); break;
            case AVCLevel11: n += Integer.toHexString(0x0b); break;
            case AVCLevel12: n += Integer.toHexString(0x0c); break;
            case AVCLevel13: n += Integer.toHexString(0x0d); break;
            case AVCLevel2: n += Integer.toHexString(0x14); break;
            case AVCLevel21: n += Integer.toHexString(0x15); break;
            case AVCLevel3: n += Integer.toHexString(0x1e); break;
            case AVCLevel31: n += Integer.toHexString(0x1f); break;
            case AVCLevel32: n += Integer.toHexString(0x20); break;
            case AVCLevel4: n += Integer.toHexString(0x28); break;
            case AVCLevel41: n += Integer.toHexString(0x29); break;
            case AVCLevel42: n += Integer.toHexString(0x2a); break;
            case AVCLevel5: n += Integer.toHexString(0x32); break;
            case AVCLevel51: n += Integer.toHexString(0x32); break;
            case AVCLevel52: n += Integer.toHexString(0x34); break;
            default: n += "1f"; break;
        }

        return n;
    }

    /**
     * Reads the first six characters as four profile digits and two level digits; characters after
     * them are ignored. For example, "640c28" sets the profile from "640c" and the level from "28"
     * to AVCLevel4.
     */
    public static MediaCodecInfo.CodecProfileLevel getH264ProfileLevelFromString(String videoH264ProfileLevel) {
        // These local values shadow the statically imported constants of the same names inside
        // this method.
        final int AVCProfileConstrainedBaseline = 65536;
        final int AVCProfileConstrainedHigh = 524288;
        final int AVCLevel6 = 131072;
        final int AVCLevel61 = 262144;
        final int AVCLevel62 = 524288;

        MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
        // These defaults stand when the string is shorter than six characters, or when a part is
        // not recognised. An unknown profile keeps constrained baseline, and an unknown level
        // keeps 3.1.
        profileLevel.profile = AVCProfileConstrainedBaseline;
        profileLevel.level = AVCLevel31;

        if (videoH264ProfileLevel.length() < 6) {
            return profileLevel;
        }

        String strProfile = videoH264ProfileLevel.substring(0, 4);
        String strLevel = videoH264ProfileLevel.substring(4, 6);

        // Matching uses String.equals, so it is case-sensitive: "640C" matches no case and leaves
        // the default profile.
        switch (strProfile) {
            case "4200": profileLevel.profile = AVCProfileBaseline; break;
            case "640c": profileLevel.profile = AVCProfileConstrainedHigh; break;
            case "42e0": profileLevel.profile = AVCProfileConstrainedBaseline; break;
            case "6400": profileLevel.profile = AVCProfileHigh; break;
            case "4d00": profileLevel.profile = AVCProfileMain; break;
            default: break;
        }

        switch (strLevel) {
            case "0a": profileLevel.level = AVCLevel1; break;
            case "0b": profileLevel.level = AVCLevel11; break;
            case "0c": profileLevel.level = AVCLevel12; break;
            case "0d": profileLevel.level = AVCLevel13; break;
            case "14": profileLevel.level = AVCLevel2; break;
            case "15": profileLevel.level = AVCLevel21; break;
            case "1e": profileLevel.level = AVCLevel3; break;
            case "1f": profileLevel.level = AVCLevel31; break;
            case "20": profileLevel.level = AVCLevel32; break;
            case "28": profileLevel.level = AVCLevel4; break;
            case "29": profileLevel.level = AVCLevel41; break;
            case "2a": profileLevel.level = AVCLevel42; break;
            case "32": profileLevel.level = AVCLevel5; break;
            case "33": profileLevel.level = AVCLevel51; break;
            case "34": profileLevel.level = AVCLevel52; break;
            case "3c": profileLevel.level = AVCLevel6; break;
            case "3d": profileLevel.level = AVCLevel61; break;
            case "3e": profileLevel.level = AVCLevel62; break;
            default: break;
        }

        return profileLevel;
    }
}

/*
 * Collects the routing details of one audio device into a comparable value. Each with* method
 * mutates this instance and returns it for chaining. Integer Android constants for content type,
 * source and usage become their constant names as strings, and a device type is reduced to a
 * coarse position. Two instances built from the same inputs therefore compare equal. Fields never
 * set keep their defaults (UNKNOWN enums and empty strings) and still take part in the comparison.
 */
package com.amazonaws.ivs.broadcast;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.MediaRecorder;

import java.util.Objects;

class AudioRouteInfo {
    /**
     * The explicit int value is what equals compares, not the enum identity.
     */
    enum Direction {
        INPUT(0),
        OUTPUT(1),
        UNKNOWN(2);

        private final int value;

        Direction(int v) {
            this.value = v;
        }
    }

    /**
     * These defaults stay in place for any with* method that is never called, so partly built
     * instances can still be compared.
     */
    private int deviceId = 0;
    private Device.Descriptor.Position position = Device.Descriptor.Position.UNKNOWN;
    private Direction direction = Direction.UNKNOWN;
    private String contentType = "";
    private String usage = "";
    private String source = "";

    AudioRouteInfo withDeviceId(int deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    /**
     * Stores the position derived from an AudioDeviceInfo type, not the type itself. For example,
     * TYPE_USB_HEADSET and TYPE_USB_DEVICE both become USB, so two routes differing only in those
     * types compare equal on this field.
     */
    AudioRouteInfo withPosition(int deviceType) {
        this.position = convertTypeToPosition(deviceType);
        return this;
    }

    AudioRouteInfo withDirection(Direction direction) {
        this.direction = direction;
        return this;
    }

    Direction getDirection() {
        return direction;
    }

    /**
     * Each recognized constant is stored as its own name; for example, CONTENT_TYPE_SPEECH becomes
     * the text "CONTENT_TYPE_SPEECH".
     */
    AudioRouteInfo withContentType(int contentType) {
        switch (contentType) {
            case AudioAttributes.CONTENT_TYPE_MOVIE:
                this.contentType = "CONTENT_TYPE_MOVIE";
                break;
            case AudioAttributes.CONTENT_TYPE_MUSIC:
                this.contentType = "CONTENT_TYPE_MUSIC";
                break;
            case AudioAttributes.CONTENT_TYPE_SONIFICATION:
                this.contentType = "CONTENT_TYPE_SONIFICATION";
                break;
            case AudioAttributes.CONTENT_TYPE_SPEECH:
                this.contentType = "CONTENT_TYPE_SPEECH";
                break;
            case AudioAttributes.CONTENT_TYPE_UNKNOWN:
                this.contentType = "CONTENT_TYPE_UNKNOWN";
                break;
            default:
                // With assertions enabled an unknown value fails here. Otherwise the number is
                // kept in the text: an unknown value 42 is stored as "Content type not recognized
                // (42)" and matches only another route built with 42.
                assert false: "Missing contentType value: " + contentType;
                this.contentType = "Content type not recognized (" + contentType + ")";
        }
        return this;
    }

    /**
     * Maps a MediaRecorder.AudioSource constant to its name the same way; unknown values follow
     * the same assert-then-fallback path.
     */
    AudioRouteInfo withSource(int audioSource) {
        switch (audioSource) {
            case MediaRecorder.AudioSource.CAMCORDER:
                this.source = "CAMCORDER";
                break;
            case MediaRecorder.AudioSource.DEFAULT:
                this.source = "DEFAULT";
                break;
            case MediaRecorder.AudioSource.MIC:
                this.source = "MIC";
                break;
            case MediaRecorder.AudioSource.REMOTE_SUBMIX:
                this.source = "REMOTE_SUBMIX";
                break;
            case MediaRecorder.AudioSource.VOICE_CALL:
                this.source = "VOICE_CALL";
                break;
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
                this.source = "VOICE_COMMUNICATION";
                break;
            case MediaRecorder.AudioSource.VOICE_DOWNLINK:
                this.source = "VOICE_DOWNLINK";
                break;
            case MediaRecorder.AudioSource.VOICE_RECOGNITION:
                this.source = "VOICE_RECOGNITION";
                break;
            case MediaRecorder.AudioSource.VOICE_UPLINK:
                this.source = "VOICE_UPLINK";
                break;
            case MediaRecorder.AudioSource.VOICE_PERFORMANCE:
                this.source = "VOICE_PERFORMANCE";
                break;
            case MediaRecorder.AudioSource.UNPROCESSED:
                this.source = "UNPROCESSED";
                break;
            default:
                assert false: "Missing source value: " + audioSource;
                this.source = "Source not recognized (" + audioSource + ")";
        }
        return this;
    }

    /**
     * Maps an AudioAttributes usage constant to its name. In the default branch the int parameter
     * shadows the field of the same name, so the fallback text holds the raw number.
     */
    AudioRouteInfo withUsage(int usage) {
        switch (usage) {
            case AudioAttributes.USAGE_ALARM:
                this.usage = "USAGE_ALARM";
                break;
            case AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY:
                this.usage = "USAGE_ASSISTANCE_ACCESSIBILITY";
                break;
            case AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE:
                this.usage = "USAGE_ASSISTANCE_NAVIGATION_GUIDANCE";
                break;
            case AudioAttributes.USAGE_ASSISTANCE_SONIFICATION:
                this.usage = "USAGE_ASSISTANCE_SONIFICATION";
                break;
            case AudioAttributes.USAGE_GAME:
                this.usage = "USAGE_GAME";
                break;
            case AudioAttributes.USAGE_MEDIA:
                this.usage = "USAGE_MEDIA";
                break;
            case AudioAttributes.USAGE_NOTIFICATION:
                this.usage = "USAGE_NOTIFICATION";
                break;
            case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED:
                this.usage = "USAGE_NOTIFICATION_COMMUNICATION_DELAYED";
                break;
            case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT:
                this.usage = "USAGE_NOTIFICATION_COMMUNICATION_INSTANT";
                break;
            case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST:
                this.usage = "USAGE_NOTIFICATION_COMMUNICATION_REQUEST";
                break;
            case AudioAttributes.USAGE_NOTIFICATION_EVENT:
                this.usage = "USAGE_NOTIFICATION_EVENT";
                break;
            case AudioAttributes.USAGE_NOTIFICATION_RINGTONE:
                this.usage = "USAGE_NOTIFICATION_RINGTONE";
                break;
            case AudioAttributes.USAGE_UNKNOWN:
                this.usage = "USAGE_UNKNOWN";
                break;
            case AudioAttributes.USAGE_VOICE_COMMUNICATION:
                this.usage = "USAGE_VOICE_COMMUNICATION";
                break;
            case AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING:
                this.usage = "USAGE_VOICE_COMMUNICATION_SIGNALLING";
                break;
            case AudioAttributes.USAGE_ASSISTANT:
                this.usage = "USAGE_ASSISTANT";
                break;
            default:
                assert false: "Missing usage value: " + usage;
                this.usage = "Usage not recognized (" + usage + ")";
        }
        return this;
    }

    /**
     * Covers output types (earpiece, speakers) as well as input types (built-in mic), plus BLE
     * headset and speaker. Any type not listed, such as TYPE_HDMI, maps to UNKNOWN.
     */
    static Device.Descriptor.Position convertTypeToPosition(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE:
                return Device.Descriptor.Position.FRONT;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_AUX_LINE:
                return Device.Descriptor.Position.AUX;
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return Device.Descriptor.Position.USB;
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return Device.Descriptor.Position.BLUETOOTH;
            default:
                return Device.Descriptor.Position.UNKNOWN;
        }
    }

    /**
     * Reference equality short-circuits. Null and any object that is not an AudioRouteInfo are
     * unequal, because instanceof is false for both.
     */
    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == this) {
            return true;
        }
        if (!(otherObject instanceof AudioRouteInfo)) {
            return false;
        }

        AudioRouteInfo other = (AudioRouteInfo)otherObject;
        // Compares all six fields: the enums by their int value, the id as an int, and the strings
        // with Objects.equals, which does not throw on null.
        return this.direction.value == other.direction.value &&
                this.deviceId == other.deviceId &&
                this.position.value == other.position.value &&
                Objects.equals(this.source, other.source) &&
                Objects.equals(this.usage, other.usage) &&
                Objects.equals(this.contentType, other.contentType);
    }
}

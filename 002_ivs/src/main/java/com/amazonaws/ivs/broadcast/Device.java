package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;

/**
 * This class defines a device that can be used as an audio or video source and added to a broadcast session.
 */
public abstract class Device {
    /**
     * @return Device identifier
     */
    public abstract String getTag();

    /**
     * @return Descriptor of a device
     */
    public abstract Descriptor getDescriptor();

    /**
     * @return Whether this Device is valid
     */
    public abstract boolean isValid();

    abstract void open() throws Exception;
    abstract void invalidate();
    abstract long getHandle();

    /**
     * Bridges Device to the native listing, which is private to Descriptor.
     */
    static Descriptor[] listAvailableDevices(Context ctx) {
        return Descriptor.availableDevices(ctx);
    }

    abstract void setRotation(float rotation);

    /**
     * This class defines a device descriptor.
     */
    public static class Descriptor {

        /**
         * This enum specifies device's position relative to the screen.
         */
        public enum Position {
            /**
             * Each constant carries its own integer, so reordering the constants does not change
             * these values.
             */
            UNKNOWN(0),
            /**
             * Device is in front of the screen, such as a front-facing camera.
             */
            FRONT(1),
            /**
             * Device is in the back of the screen, such as a back-facing camera.
             */
            BACK(2),
            /**
             * Device is a USB device.
             */
            USB(3),
            /**
             * Device is an external Bluetooth device.
             */
            BLUETOOTH(4),
            /**
             * Device is an Auxiliary audio input device.
             */
            AUX(5);

            final int value;

            /**
             * Creates a Position value of the given enum integer value.
             * @param val Enum integer value.
             */
            Position(int val) {
                value = val;
            }
        }

        /**
         * This enum specifies the type of device.
         */
        public enum DeviceType {
            UNKNOWN(0),
            /**
             * Camera.
             */
            CAMERA(1),
            /**
             * Microphone.
             */
            MICROPHONE(2),
            /**
             * Screen capture.
             */
            SCREEN(3),
            /**
             * System captured audio.
             */
            SYSTEM_AUDIO(4),
            /**
             * User supplied image source.
             */
            USER_IMAGE(5),
            /**
             * User supplied audio source.
             */
            USER_AUDIO(6);

            private final int value;

            /**
             * Creates a DeviceType value of the given enum integer value.
             * @param value Enum integer value.
             */
            DeviceType(int value) {
                this.value = value;
            }
        }

        /**
         * This enum specifies the type of an input stream.
         */
        public enum StreamType {
            /**
             * PCM audio stream.
             */
            PCM(0),
            /**
             * Image stream.
             */
            IMAGE(1);

            final int value;
            StreamType(int val) {
                value = val;
            }
        }

        static {
            Platform.loadBroadcastLibrary();
        }

        /**
         * Default ID of device.
         */
        public static final String DEFAULT_ID = "-1";

        public Position position;
        public AudioDevice.Format audioFormat;
        public int channelCount; // number of audio channels
        public int sampleRate;
        public int pixelWidth;
        public int pixelHeight;
        public DeviceType type;
        public StreamType[] streams;
        public String urn;
        public String friendlyName;
        public String deviceId;
        public boolean isDefault;
        public CameraCharacteristics cameraCharacteristics;
        public float rotation;

        String stageArn;

        /**
         * Checks whether this device has a specified stream type.
         * @param wants The desired stream type.
         * @return True if the stream type is present.
         */
        public boolean hasStream(StreamType wants) {
            // streams must be non-null; an empty array returns false.
            for(StreamType stream : streams) {
                if(stream == wants) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Checks if the device is valid.
         * @return True if the device has an ID and at least one stream.
         */
        public boolean isValid() {
            // Requires non-null deviceId and streams. An empty ID or no streams makes the
            // descriptor invalid.
            return deviceId.length() != 0 && streams.length > 0;
        }

        /**
         * Private wrapper letting Device reach the private native lister.
         */
        private static Descriptor[] availableDevices(Context context) {
            return listAvailableDevices(context);
        }

        /**
         * Lists the available audio/video devices.
         * @param context A context.
         * @return A list of the available devices.
         */
        private static native Descriptor[] listAvailableDevices(Context context);
    }
}

/*
 * Defines ready-made broadcast configurations and helpers that pick capture devices. Each
 * configuration constant is built once at class initialization by a lambda that sets fields on the
 * configuration it is handed and returns it; the gaming presets also lay out two mixer slots. The
 * device helpers query Device.listAvailableDevices on each call and return descriptor arrays,
 * empty when nothing matches.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;

import java.util.ArrayList;

/**
 * Presets we provide to facilitate usage.
 */
public abstract class Presets {

    /**
     * Predefined broadcast configurations.
     */
    public static final class Configuration {
        /**
         * The default settings provided by the SDK.
         */
        public static final BroadcastConfiguration STANDARD_PORTRAIT = new BroadcastConfiguration();

        /**
         * Same default settings, but with swapped dimensions for landscape.
         */
        public static final BroadcastConfiguration STANDARD_LANDSCAPE = STANDARD_PORTRAIT.changing(
                $ -> {
                    // Swaps the standard width and height, truncating each to int.
                    // STANDARD_PORTRAIT must stay declared above this constant, since this
                    // initializer reads it.
                    $.video.setSize((int) $.video.getSize().y, (int) $.video.getSize().x);
                    return $;
                }
        );

        /**
         * Basic landscape configuration of 1200Kbps and 480p.
         */
        public static final BroadcastConfiguration BASIC_LANDSCAPE = BroadcastConfiguration.with(
                $ -> {
                    // Starts at 1.2 Mbps with a ceiling of 1.5 Mbps; 854x480 is close to 16:9 (854
                    // / 480 is about 1.78).
                    $.video.setInitialBitrate(1_200_000);
                    $.video.setMaxBitrate(1_500_000);
                    $.video.setUseBFrames(false);
                    $.video.setSize(new BroadcastConfiguration.Vec2(854, 480));
                    return $;
                });
        /**
         * Basic portrait configuration of 1200Kbps and 480p.
         */
        public static final BroadcastConfiguration
                BASIC_PORTRAIT = BroadcastConfiguration.with(
                $ -> {
                    $.video.setInitialBitrate(1_200_000);
                    $.video.setMaxBitrate(1_500_000);
                    $.video.setUseBFrames(false);
                    // Identical to BASIC_LANDSCAPE except the size, which is 480 wide and 854
                    // tall.
                    $.video.setSize(new BroadcastConfiguration.Vec2(480, 854));
                    return $;
                });

    /**
     * Gaming landscape configuration with a full-size screen capture slot ("game")
     * and a small camera slot ("camera") drawn on top of it.
     */
        public static final BroadcastConfiguration GAMING_LANDSCAPE = BroadcastConfiguration.with(
                $ -> {
                    // Starts at 2.1 Mbps with a floor of 0.9 Mbps and a ceiling of 6 Mbps.
                    $.video.setInitialBitrate(2_100_000);
                    $.video.setMaxBitrate(6_000_000);
                    $.video.setMinBitrate(900_000);
                    $.video.setSize(new BroadcastConfiguration.Vec2(1280.f, 720.f));
                    $.video.setTargetFramerate(30);

                    // Audio bitrate is 128 kbps.
                    $.audio.setBitrate(128_000);

                    // The slot array is assigned whole, replacing whatever slots the configuration
                    // held.
                    $.mixer.slots = new BroadcastConfiguration.Mixer.Slot[]{
                        BroadcastConfiguration.Mixer.Slot.with(slot -> {
                            // The game slot covers the whole canvas. It reads the video size set
                            // above, so the setSize call must come before this array is built.
                            slot.setSize($.video.getSize());
                            slot.setAspect(BroadcastConfiguration.AspectMode.FILL);
                            slot.setName("game");
                            slot.setPreferredAudioInput(Device.Descriptor.DeviceType.SYSTEM_AUDIO);
                            slot.setPreferredVideoInput(Device.Descriptor.DeviceType.SCREEN);
                            return slot;
                        }),
                        BroadcastConfiguration.Mixer.Slot.with(slot -> {
                            slot.setSize(new BroadcastConfiguration.Vec2(200.f, 150.f));
                            // Position is derived from the canvas size: 1280 - 300 = 980 and 720 -
                            // 200 = 520, so the 200x150 box ends at 1180 by 670, leaving 100 px to
                            // the right edge and 50 px to the bottom.
                            slot.setPosition(new BroadcastConfiguration.Vec2($.video.getSize().x - 300f, $.video.getSize().y - 200f));
                            slot.setAspect(BroadcastConfiguration.AspectMode.FILL);
                            slot.setPreferredAudioInput(Device.Descriptor.DeviceType.MICROPHONE);
                            slot.setPreferredVideoInput(Device.Descriptor.DeviceType.CAMERA);
                            // Of the two slots, only this one sets a zIndex, here 10.
                            slot.setzIndex(10);
                            slot.setName("camera");
                            return slot;
                        })
                };
                return $;
            });

            /**
             * Gaming portrait configuration with a full-size screen capture slot ("game")
             * and a small camera slot ("camera") drawn on top of it.
             */
            public static final BroadcastConfiguration GAMING_PORTRAIT = BroadcastConfiguration.with(
                $ -> {
                    $.video.setInitialBitrate(2_100_000);
                    $.video.setMaxBitrate(6_000_000);
                    $.video.setMinBitrate(900_000);
                    // Portrait counterpart of GAMING_LANDSCAPE: 720 wide and 1280 tall, with the
                    // same bitrates, framerate and audio settings.
                    $.video.setSize(new BroadcastConfiguration.Vec2(720, 1280));
                    $.video.setTargetFramerate(30);

                    $.audio.setBitrate(128_000);

                    $.mixer.slots = new BroadcastConfiguration.Mixer.Slot[]{
                            BroadcastConfiguration.Mixer.Slot.with(slot -> {
                                // Again reads the size set above, so this slot is 720x1280.
                                slot.setSize($.video.getSize());
                                slot.setAspect(BroadcastConfiguration.AspectMode.FILL);
                                slot.setName("game");
                                slot.setPreferredAudioInput(Device.Descriptor.DeviceType.SYSTEM_AUDIO);
                                slot.setPreferredVideoInput(Device.Descriptor.DeviceType.SCREEN);
                                return slot;
                            }),
                            BroadcastConfiguration.Mixer.Slot.with(slot -> {
                                slot.setSize(new BroadcastConfiguration.Vec2(200.f, 150.f));
                                // Here 720 - 300 = 420 and 1280 - 200 = 1080, so the 200x150 box
                                // spans 420 to 620 across and 1080 to 1230 down. That leaves 100
                                // px to the right edge and 50 px to the bottom.
                                slot.setPosition(new BroadcastConfiguration.Vec2($.video.getSize().x - 300f, $.video.getSize().y - 200f));
                                slot.setAspect(BroadcastConfiguration.AspectMode.FILL);
                                slot.setPreferredAudioInput(Device.Descriptor.DeviceType.MICROPHONE);
                                slot.setPreferredVideoInput(Device.Descriptor.DeviceType.CAMERA);
                                slot.setzIndex(10);
                                slot.setName("camera");
                                return slot;
                            })
                    };
                    return $;
                });
        }

        /**
         * Methods for getting the devices to use with some
         * sensible pre-defined defaults
         */
        public static final class Devices {

            /**
             * Gets the front facing devices for default broadcasting.
             */
            public static Device.Descriptor[] FRONT_CAMERA(Context context) {
                // Collects at most one front-positioned descriptor and at most one default
                // microphone, in the order the listing returns them. Either may be missing, so the
                // array can hold 0, 1 or 2 entries.
                ArrayList<Device.Descriptor> outDescriptors = new ArrayList<>();

                boolean hasCamera = false;
                boolean hasMic = false;

                for (Device.Descriptor availableDescriptor : Device.listAvailableDevices(context)) {
                    // Position alone decides the camera pick, since the type is not checked;
                    // hasCamera keeps only the first match.
                    if (availableDescriptor.position == Device.Descriptor.Position.FRONT && !hasCamera) {
                        hasCamera = true;
                        outDescriptors.add(availableDescriptor);
                    }

                    // Once hasMic is set, later default microphones are skipped.
                    if (availableDescriptor.type == Device.Descriptor.DeviceType.MICROPHONE
                            && availableDescriptor.isDefault
                            && !hasMic) {
                        hasMic = true;
                        outDescriptors.add(availableDescriptor);
                    }
                }

                // Passing an empty array makes toArray allocate one of the right size.
                return outDescriptors.toArray(new Device.Descriptor[0]);
            }

            /**
             * Gets the back facing devices for default broadcasting.
             */
            public static Device.Descriptor[] BACK_CAMERA(Context context) {
                // Same selection as FRONT_CAMERA, but for position BACK.
                ArrayList<Device.Descriptor> outDescriptors = new ArrayList<>();

                boolean hasCamera = false;
                boolean hasMic = false;

                for (Device.Descriptor availableDescriptor : Device.listAvailableDevices(context)) {
                    if (availableDescriptor.position == Device.Descriptor.Position.BACK && !hasCamera) {
                        hasCamera = true;
                        outDescriptors.add(availableDescriptor);
                    }

                    if (availableDescriptor.type == Device.Descriptor.DeviceType.MICROPHONE
                            && availableDescriptor.isDefault
                            && !hasMic) {
                        hasMic = true;
                        outDescriptors.add(availableDescriptor);
                    }
                }

                return outDescriptors.toArray(new Device.Descriptor[0]);
            }

            /**
             * Gets just the default microphone to broadcast with only audio.
             */
            public static Device.Descriptor[] MICROPHONE(Context context) {
                // Returns the first default microphone alone, or an empty array when the listing
                // has none.
                for (Device.Descriptor availableDescriptor : Device.listAvailableDevices(context)) {
                    if (availableDescriptor.type == Device.Descriptor.DeviceType.MICROPHONE && availableDescriptor.isDefault) {
                        return new Device.Descriptor[]{availableDescriptor};
                    }
                }

                return new Device.Descriptor[0];
            }
        }
}

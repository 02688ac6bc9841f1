/*
 * Runs jobs B2 to B7 through the public API the way an app would: listing host devices and
 * presets, discovering local devices and hearing their changes, a broadcast from start to stop,
 * attaching, detaching and exchanging devices, slot binding and transitions in the mixer, and
 * preview views and targets. Each test starts from Host.phone(). The Heard listener records states
 * and errors in arrival order and notes whether any callback came off the main thread. Host.settle
 * waits for queued device work before assertions read attached devices or bindings.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Jobs B2 to B7, run as an app runs them, through the broadcast core's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    /** Hears the session, and notes whether each callback came on the main thread. */
    static class Heard extends BroadcastSession.Listener {
        /**
         * Holds BroadcastSession.State values and ErrorType values in arrival order, so tests
         * compare the whole sequence.
         */
        final List<Object> events = new ArrayList<>();
        /**
         * Sticky: the |= in note keeps it true once any callback arrives off the main looper.
         */
        boolean offMain;

        @Override
        public void onStateChanged(@NonNull BroadcastSession.State state) {
            note(state);
        }

        @Override
        public void onError(@NonNull BroadcastException exception) {
            note(exception.getError());
        }

        private void note(Object event) {
            offMain |= Looper.myLooper() != Looper.getMainLooper();
            events.add(event);
        }
    }

    private final Heard heard = new Heard();

    @Before
    public void setUp() {
        Host.phone();
    }

    /**
     * devices may be null, as several tests pass.
     */
    private BroadcastSession session(BroadcastConfiguration configuration, Device.Descriptor[] devices) {
        return new BroadcastSession(Host.context(), heard, configuration, devices);
    }

    private static String[] urns(Device.Descriptor[] descriptors) {
        String[] urns = new String[descriptors.length];
        for (int i = 0; i < urns.length; i++) {
            urns[i] = descriptors[i].urn;
        }
        return urns;
    }

    @Test
    public void b2ListsTheHostCamerasAndMicrophones() {
        Device.Descriptor[] all = BroadcastSession.listAvailableDevices(Host.context());

        // Cameras come first in id order, then microphone:-1, then the microphone Host added.
        assertArrayEquals(new String[] {"camera:0", "camera:1", "microphone:-1", "microphone:7:bottom"}, urns(all));
        assertEquals(Device.Descriptor.Position.BACK, all[0].position);
        // The front camera reports the 1920 width of its larger output size.
        assertEquals(1920, all[1].pixelWidth);
        // The added microphone offers only a mono input mask, so it reports one channel.
        assertEquals(1, all[3].channelCount);
        // Each camera preset pairs its camera with microphone:-1, and the microphone preset holds
        // only that entry.
        assertArrayEquals(new String[] {"camera:1", "microphone:-1"}, urns(Presets.Devices.FRONT_CAMERA(Host.context())));
        assertArrayEquals(new String[] {"camera:0", "microphone:-1"}, urns(Presets.Devices.BACK_CAMERA(Host.context())));
        assertArrayEquals(new String[] {"microphone:-1"}, urns(Presets.Devices.MICROPHONE(Host.context())));
    }

    @Test
    public void b3DiscoversLocalDevicesAndTheirChanges() {
        // Both permissions are needed for discovery to list cameras and microphones alike.
        Host.grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        DeviceDiscovery discovery = new DeviceDiscovery(Host.context());
        List<Device> devices = discovery.listLocalDevices();
        List<String> changes = new ArrayList<>();
        discovery.addOnDevicesChangedListener(new DeviceDiscovery.OnDevicesChangedListener() {
            @Override
            public void onDevicesAdded(@NonNull DeviceDiscovery d, @NonNull Collection<Device> added) {
                added.forEach(device -> changes.add("+" + device.getDescriptor().urn));
            }

            @Override
            public void onDevicesRemoved(@NonNull DeviceDiscovery d, @NonNull Collection<Device> removed) {
                removed.forEach(device -> changes.add("-" + device.getDescriptor().urn));
            }
        });

        assertEquals(4, devices.size());
        assertTrue(devices.get(1) instanceof CameraSource);
        assertTrue(devices.get(2) instanceof AudioSource);
        // Listing again returns the same device object, not a new one.
        assertSame(devices.get(1), discovery.listLocalDevices().get(1));
        // Each host change is heard only after the main looper runs, in the order made.
        Host.addCamera("2", CameraCharacteristics.LENS_FACING_EXTERNAL);
        Host.idle();
        Host.removeCamera("0");
        Host.idle();
        assertEquals(List.of("+camera:2", "-camera:0"), changes);

        CustomImageSource image = discovery.createImageInputSource(new BroadcastConfiguration.Vec2(640, 360));
        CustomAudioSource audio = discovery.createAudioInputSource(1, BroadcastConfiguration.AudioSampleRate.RATE_44100, AudioDevice.Format.FLOAT32);
        // An image source has an input surface as soon as it is created.
        assertNotNull(image.getInputSurface());
        assertEquals(Device.Descriptor.DeviceType.USER_IMAGE, image.getDescriptor().type);
        assertEquals(44100, audio.getDescriptor().sampleRate);
        assertEquals(AudioDevice.Format.FLOAT32, audio.getDescriptor().audioFormat);
        image.release();
        audio.release();

        // After release, no camera or audio device callback is left registered with the shadows.
        discovery.release();
        assertTrue(Host.cameraCallbacks().isEmpty());
        assertTrue(Host.audioCallbacks().isEmpty());
    }

    @Test
    public void b4BroadcastsToAnRtmpsIngest() {
        BroadcastSession session = session(Presets.Configuration.STANDARD_PORTRAIT, Presets.Devices.FRONT_CAMERA(Host.context()));
        String id = session.getSessionId();
        // The session is ready right after construction.
        assertTrue(session.isReady());

        session.start("rtmps://localhost:443/app/", "sk_local_key");
        // Metadata is refused before the main looper has run the connection, and accepted once it
        // has.
        assertFalse(session.sendTimedMetadata("{\"step\":0}"));
        Host.idle();
        assertTrue(session.sendTimedMetadata("{\"step\":1}"));
        session.stop();
        Host.idle();

        // Start and stop give three states in order, all on the main thread.
        assertEquals(List.of(BroadcastSession.State.CONNECTING, BroadcastSession.State.CONNECTED, BroadcastSession.State.DISCONNECTED), heard.events);
        assertFalse(heard.offMain);
        assertFalse(session.sendTimedMetadata("{\"step\":2}"));
        // The session id survives stop, and another session gets a different one.
        assertEquals(id, session.getSessionId());
        assertNotEquals(id, session(new BroadcastConfiguration(), null).getSessionId());
        session.release();
    }

    @Test
    public void b5AttachesDetachesAndExchangesDevices() {
        Host.grant(Manifest.permission.CAMERA);
        BroadcastSession session = session(new BroadcastConfiguration(), null);
        Device.Descriptor[] all = BroadcastSession.listAvailableDevices(Host.context());
        Device discovered = new DeviceDiscovery(Host.context()).listLocalDevices().get(1);
        List<Device> attached = new ArrayList<>();

        // The callback receives the device object created from the descriptor; the microphone
        // descriptor is attached without one.
        session.attachDevice(all[0], attached::add);
        session.attachDevice(all[2]);
        Host.settle(session);
        Device back = attached.get(0);
        assertEquals("camera:0", back.getDescriptor().urn);
        // The attached camera takes the default configuration's "default" slot.
        assertEquals("default", session.getMixer().getDeviceBinding(back));
        assertEquals(2, session.listAttachedDevices().size());

        // The exchange hands the new device to the same callback, so it lands at index 1; it takes
        // the old camera's binding, and the old camera is left unbound.
        session.exchangeDevices(back, discovered.getDescriptor(), attached::add);
        Host.settle(session);
        Device front = attached.get(1);
        assertEquals("camera:1", front.getDescriptor().urn);
        assertEquals("default", session.getMixer().getDeviceBinding(front));
        assertNull(session.getMixer().getDeviceBinding(back));

        // A device can be detached by object or by descriptor. Afterwards only the re-attached
        // camera is left, and it is bound to "default".
        session.detachDevice(front);
        session.attachDevice(discovered);
        session.detachDevice(all[2]);
        Host.settle(session);
        assertEquals(List.of(discovered), session.listAttachedDevices());
        assertEquals("default", session.getMixer().getDeviceBinding(discovered));
    }

    @Test
    public void b6MixesDevicesInSlots() {
        BroadcastSession session = session(Presets.Configuration.GAMING_LANDSCAPE, Presets.Devices.BACK_CAMERA(Host.context()));
        Host.settle(session);
        Mixer mixer = session.getMixer();
        Device camera = session.listAttachedDevices().get(0);
        BroadcastConfiguration.Mixer.Slot pip = BroadcastConfiguration.Mixer.Slot.with(slot -> {
            slot.setName("pip");
            slot.setPreferredVideoInput(Device.Descriptor.DeviceType.USER_IMAGE);
            return slot;
        });
        boolean[] done = {false};

        // The gaming preset binds its camera to a slot named "camera".
        assertEquals("camera", mixer.getDeviceBinding(camera));
        assertTrue(mixer.addSlot(pip));
        // A second slot with the same name is refused.
        assertFalse(mixer.addSlot(pip));
        assertTrue(mixer.bind(camera, "pip"));
        assertEquals("pip", mixer.getDeviceBinding(camera));
        assertTrue(mixer.unbind(camera));
        assertNull(mixer.getDeviceBinding(camera));
        assertTrue(mixer.bind(camera, "pip"));
        // Removing a slot also clears each binding to it, so binding to it again fails.
        assertTrue(mixer.removeSlot("pip"));
        assertNull(mixer.getDeviceBinding(camera));
        assertFalse(mixer.bind(camera, "pip"));

        // The transition keeps the target slot's name, "camera", and takes the other fields from
        // the new slot: size 400x300 and the preferred USER_IMAGE input.
        assertTrue(mixer.transition("camera", pip.changing(slot -> {
            slot.setSize(400, 300);
            return slot;
        }), 0.5, () -> done[0] = true));
        BroadcastConfiguration.Mixer.Slot[] slots = mixer.getSlots();
        // The "camera" slot is second in the mixer's slot array.
        assertEquals("camera", slots[1].getName());
        assertEquals(new BroadcastConfiguration.Vec2(400, 300), slots[1].getSize());
        assertEquals(Device.Descriptor.DeviceType.USER_IMAGE, slots[1].getPreferredVideoInput());
        // The 0.5 s transition calls back at exactly 500 ms of fake time, not before.
        Host.idleFor(499);
        assertFalse(done[0]);
        Host.idleFor(1);
        assertTrue(done[0]);
    }

    @Test
    public void b7ShowsPreviews() {
        BroadcastSession session = session(new BroadcastConfiguration(), Presets.Devices.FRONT_CAMERA(Host.context()));
        Host.settle(session);
        ImageDevice camera = (ImageDevice) session.listAttachedDevices().get(0);
        ImagePreviewView mixed = session.getPreviewView(BroadcastConfiguration.AspectMode.FILL);
        ImagePreviewSurfaceView mixedSurface = session.getPreviewSurfaceView();
        ImagePreviewView own = camera.getPreviewView();
        ImagePreviewSurfaceTarget target = camera.getPreviewSurfaceTarget();
        Surface surface = new Surface(new SurfaceTexture(false));

        // The mirror flag and the surface set through the views below are read back through
        // BroadcastCore.previewOf.
        mixed.setMirrored(true);
        target.setSurface(surface, 320, 240);
        // previewOf gives the settings the core reads for a view: surface, mirroring, aspect value
        // and size.
        BroadcastCore.Preview ofMixed = BroadcastCore.previewOf(mixed);
        BroadcastCore.Preview ofTarget = BroadcastCore.previewOf(target);
        assertSame(mixed.getSurfaceTexture(), ofMixed.surface);
        assertTrue(ofMixed.mirrored);
        assertEquals(BroadcastConfiguration.AspectMode.FILL.value, ofMixed.aspect);
        assertNotNull(BroadcastCore.previewOf(mixedSurface));
        assertSame(own.getSurfaceTexture(), BroadcastCore.previewOf(own).surface);
        assertSame(surface, ofTarget.surface);
        // The target reports the 240 height passed with its surface.
        assertEquals(240, ofTarget.height);
        // Clearing changes the Preview obtained earlier, so that object reflects the view's
        // current state.
        target.clearSurface();
        assertNull(ofTarget.surface);
        target.release();
        // After release the target has no Preview, and setters throw IllegalStateException.
        assertNull(BroadcastCore.previewOf(target));
        assertThrows(IllegalStateException.class, () -> target.setMirrored(true));
    }
}

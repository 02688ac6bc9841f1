/*
 * Tests the session's error paths: malformed URLs and empty keys, calls from other threads,
 * sessions the core refuses or that were released, device descriptors the host lacks or of the
 * wrong type, bad mixer arguments, and device listings that follow permissions and host changes.
 * Each test starts from Host.phone() with no permission granted. Most failures either throw a
 * BroadcastException carrying an ErrorType or reach the Heard listener as events on the main
 * looper.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.media.AudioSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The rules and error paths the session jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    private final SessionJobsTest.Heard heard = new SessionJobsTest.Heard();

    @Before
    public void setUp() {
        Host.phone();
    }

    private BroadcastSession session(BroadcastConfiguration configuration) {
        return new BroadcastSession(Host.context(), heard, configuration, null);
    }

    private static ErrorType error(Runnable call) {
        // Adapts a plain Runnable to assertThrows and returns the error type of the
        // BroadcastException thrown.
        return assertThrows(BroadcastException.class, call::run).getError();
    }

    private static void onOtherThread(Runnable call) throws InterruptedException {
        // Joining means the call's side effects are complete before the test continues.
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
    }

    @Test
    public void startReportsAMalformedUrlOrAnEmptyKey() {
        BroadcastSession session = session(new BroadcastConfiguration());

        // Only rtmp and rtmps URLs are accepted here; the https URL is refused.
        session.start("https://localhost/app/", "key");
        session.start("rtmps://localhost/app/", "");
        Host.idle();

        // The bad URL reports only an error; the empty key adds the ERROR state between two
        // ERROR_INVALID_PARAMETER reports.
        assertEquals(List.of(ErrorType.ERROR_INVALID_PARAMETER, BroadcastSession.State.ERROR, ErrorType.ERROR_INVALID_PARAMETER), heard.events);
        assertFalse(session.sendTimedMetadata("x"));
    }

    @Test
    public void aCallFromAnotherThreadStopsTheBroadcastAndIsReported() throws Exception {
        BroadcastSession session = session(new BroadcastConfiguration());
        session.start("rtmp://localhost/app/", "key");
        Host.idle();

        // An off-thread call ends the broadcast: ERROR_WRONG_THREAD and then DISCONNECTED are
        // heard once the main looper runs.
        onOtherThread(() -> session.sendTimedMetadata("x"));
        Host.idle();
        // With no listener, the next off-thread call is not recorded; getSessionId throws instead,
        // and the error is fatal.
        session.setListener(null);
        BroadcastException[] thrown = {null};
        onOtherThread(() -> thrown[0] = assertThrows(BroadcastException.class, session::getSessionId));

        assertEquals(List.of(BroadcastSession.State.CONNECTING, BroadcastSession.State.CONNECTED,
                ErrorType.ERROR_WRONG_THREAD, BroadcastSession.State.DISCONNECTED), heard.events);
        assertEquals(ErrorType.ERROR_WRONG_THREAD, thrown[0].getError());
        assertTrue(thrown[0].isFatal());
    }

    @Test
    public void aSessionTheCoreRefusesOrReleasedIsNotReady() throws Exception {
        BroadcastSession twoDefaultSlots = session(BroadcastConfiguration.with(config -> {
            // The default slot listed twice gives a configuration the core refuses, so the session
            // is not ready and start throws ERROR_INVALID_STATE.
            config.mixer.slots = new BroadcastConfiguration.Mixer.Slot[] {config.mixer.slots[0], config.mixer.slots[0]};
            return config;
        }));
        assertFalse(twoDefaultSlots.isReady());
        assertEquals(ErrorType.ERROR_INVALID_STATE, error(() -> twoDefaultSlots.start("rtmps://localhost/app/", "key")));

        BroadcastSession released = session(new BroadcastConfiguration());
        released.release();
        // Waits for the session's executor to finish release before checking its state.
        released.executor.awaitTermination(5, TimeUnit.SECONDS);
        assertFalse(released.isReady());
        // A released session throws plain ERROR for a preview view, and its mixer lists no slots.
        assertEquals(ErrorType.ERROR, error(released::getPreviewView));
        assertEquals(0, released.getMixer().getSlots().length);
    }

    @Test
    public void devicesTheHostLacksOrOfAnotherTypeAreRefused() {
        BroadcastSession session = session(new BroadcastConfiguration());
        Device.Descriptor[] all = BroadcastSession.listAvailableDevices(Host.context());
        // Each listing returns new descriptors, so editing these copies leaves all intact. gone
        // points at camera 9, which the host lacks, and blank has an empty device id.
        Device.Descriptor gone = BroadcastSession.listAvailableDevices(Host.context())[1];
        gone.urn = "camera:9";
        gone.deviceId = "9";
        Device.Descriptor blank = BroadcastSession.listAvailableDevices(Host.context())[1];
        blank.deviceId = "";

        session.attachDevice(all[0]);
        // Attaching the same descriptor twice leaves one device attached; the missing camera is
        // reported once, asynchronously, as ERROR.
        session.attachDevice(all[0]);
        session.attachDevice(gone);
        Host.settle(session);
        Device camera = session.listAttachedDevices().get(0);

        assertEquals(1, session.listAttachedDevices().size());
        assertEquals(List.of(ErrorType.ERROR), heard.events);
        // An empty device id is refused synchronously with ERROR_INVALID_STATE.
        assertEquals(ErrorType.ERROR_INVALID_STATE, error(() -> session.attachDevice(blank)));
        // A camera cannot be exchanged for a microphone, and a descriptor that is not attached
        // cannot be exchanged.
        assertEquals(ErrorType.ERROR_INVALID_PARAMETER, error(() -> session.exchangeDevices(camera, all[2], null)));
        assertEquals(ErrorType.ERROR_INVALID_PARAMETER, error(() -> session.exchangeDevices(all[1], all[0], null)));
    }

    @Test
    public void theMixerChecksItsArguments() {
        BroadcastSession session = session(new BroadcastConfiguration());
        Mixer mixer = session.getMixer();
        BroadcastConfiguration.Mixer.Slot slot = mixer.getSlots()[0];
        session.attachDevice(BroadcastSession.listAvailableDevices(Host.context())[0]);
        Host.settle(session);
        Device camera = session.listAttachedDevices().get(0);

        // A null device throws, while empty names only return false.
        assertThrows(IllegalArgumentException.class, () -> mixer.bind(null, "default"));
        assertThrows(IllegalArgumentException.class, () -> mixer.getDeviceBinding(null));
        assertFalse(mixer.bind(camera, ""));
        assertFalse(mixer.transition("", slot, 0, null));
        assertFalse(mixer.removeSlot(""));
        // The failed calls left the camera's binding unchanged.
        assertEquals("default", mixer.getDeviceBinding(camera));
    }

    @Test
    public void listingsFollowPermissionsAndHostChanges() {
        DeviceDiscovery discovery = new DeviceDiscovery(Host.context());
        // Without the camera permission nothing is listed; with it, the two cameras are.
        assertEquals(0, discovery.listLocalDevices().size());
        Host.grant(Manifest.permission.CAMERA);
        assertEquals(2, discovery.listLocalDevices().size());
        discovery.release();
        // A released discovery lists nothing and returns null for new image sources.
        assertEquals(0, discovery.listLocalDevices().size());
        assertNull(discovery.createImageInputSource(new BroadcastConfiguration.Vec2(1, 1)));

        BroadcastSession session = session(new BroadcastConfiguration());
        List<String> heardDevices = new ArrayList<>();
        session.setListener(new SessionJobsTest.Heard() {
            @Override
            public void onDeviceAdded(Device.Descriptor descriptor) {
                heardDevices.add("+" + descriptor.urn);
            }

            @Override
            public void onDeviceRemoved(Device.Descriptor descriptor) {
                heardDevices.add("-" + descriptor.urn);
            }
        });
        Host.addMicrophone(8, AudioSystem.DEVICE_IN_USB_DEVICE, "usb");
        Host.removeCamera("1");
        Host.idle();
        // Host changes reach the session's listener in the order made, with a microphone URN made
        // of its id and address.
        assertEquals(List.of("+microphone:8:usb", "-camera:1"), heardDevices);
    }
}

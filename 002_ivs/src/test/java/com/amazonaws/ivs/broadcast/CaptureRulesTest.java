/*
 * Tests the capture-side rules: zoom limits, whether attached image sources follow the display
 * rotation, which buffers app-fed audio takes, the arguments system capture needs, the timing of
 * the network test, and when a Bluetooth microphone gets an SCO link. All tests share one Heard
 * listener and the application context. setUp installs the phone's cameras and microphone from
 * Host and grants only the camera permission. tearDown stops SCO and deregisters the SCO callback,
 * because Bluetooth is driven through static calls and its link and callback would otherwise carry
 * into the next test.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** The rules and error paths the capture jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CaptureRulesTest {
    /**
     * Listener handed to every session built here; these tests make no assertions on its events.
     */
    private final SessionJobsTest.Heard heard = new SessionJobsTest.Heard();
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Template for SCO state broadcasts: sco() copies it to send a state, and hasReceiverForIntent
     * checks against it whether a receiver for SCO updates is registered.
     */
    private final Intent scoUpdates = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

    @Before
    public void setUp() {
        Host.phone();
        Host.grant(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so a started SCO link or a registered callback never
        // reaches the next test.
        Bluetooth.stopBluetoothSco(context);
        Bluetooth.deregisterBluetoothScoConnectedCallback();
    }

    private static ErrorType error(ThrowingRunnable call) {
        // assertThrows fails the test unless the call throws a BroadcastException, so callers can
        // compare only the ErrorType.
        return assertThrows(BroadcastException.class, call).getError();
    }

    private static CameraSource.Options zoom(float factor) {
        return new CameraSource.Options.Builder().setZoomFactor(factor).build();
    }

    /** The size of the next frame that reaches the source. */
    private static BroadcastConfiguration.Vec2 nextFrame(SurfaceSource source) throws InterruptedException {
        // Collects frames through the source's callback, draws once onto its input surface, and
        // waits until a frame has arrived; only the first frame's size is returned.
        List<ImageDeviceFrame> frames = new ArrayList<>();
        source.setOnFrameCallback(frames::add);
        CaptureJobsTest.draw(source.getInputSurface());
        CaptureJobsTest.await(() -> !frames.isEmpty());
        return frames.get(0).size;
    }

    @Test
    public void zoomIsCheckedAgainstTheCamerasCapabilities() throws Exception {
        CaptureJobsTest.zoomingBackCamera();
        // The first listed camera is used as the one with zoom and the second as the one without,
        // and the casts rely on that order.
        List<Device> cameras = new DeviceDiscovery(context).listLocalDevices();
        CameraSource zooming = (CameraSource) cameras.get(0);
        CameraSource plain = (CameraSource) cameras.get(1);

        assertFalse(plain.getCapabilities().isZoomSupported());
        // A camera without zoom reports a maximum factor of 0 rather than 1.
        assertEquals(0f, plain.getCapabilities().getMaxZoomFactor(), 0);
        // A factor of 1 passes even without zoom support, while 1.5 is refused for that camera.
        plain.setOptions(zoom(1f));
        assertThrows(IllegalArgumentException.class, () -> plain.setOptions(zoom(1.5f)));
        // The builder refuses 0.5 on its own, before any camera is involved.
        assertThrows(IllegalArgumentException.class, () -> zoom(0.5f));
        // NaN is refused even by a camera that zooms, while 4 is accepted.
        assertThrows(IllegalArgumentException.class, () -> zooming.setOptions(zoom(Float.NaN)));
        zooming.setOptions(zoom(4f));
    }

    @Test
    public void attachedImageDevicesTakeTheDisplayRotationOnlyWhenTheyFollowIt() throws Exception {
        // The accelerometer and a 90-degree display rotation give the sources a rotation they
        // could follow.
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        DeviceDiscovery discovery = new DeviceDiscovery(context);
        CameraSource camera = (CameraSource) discovery.listLocalDevices().get(0);
        CustomImageSource image = discovery.createImageInputSource(new BroadcastConfiguration.Vec2(640, 360));
        BroadcastSession session = new BroadcastSession(context, heard, new BroadcastConfiguration(), null);

        // The camera ignores configuration changes and the image source follows them, so the
        // frames below tell the two cases apart.
        camera.rotateOnConfigurationChanges(false);
        image.rotateOnConfigurationChanges(true);
        session.attachDevice(camera);
        session.attachDevice(image);
        // Waits for the queued attaches, then for the camera's input surface, because nextFrame
        // draws onto that surface.
        Host.settle(session);
        CaptureJobsTest.await(() -> camera.getInputSurface() != null);

        // The camera keeps 1920x1080, the larger output size Host gives every camera, while the
        // 640x360 image source follows the 90-degree rotation and reports 360x640.
        assertEquals(new BroadcastConfiguration.Vec2(1920, 1080), nextFrame(camera));
        assertEquals(new BroadcastConfiguration.Vec2(360, 640), nextFrame(image));
    }

    @Test
    public void appFedAudioRefusesWhatItCannotTake() throws Exception {
        BroadcastSession session = new BroadcastSession(context, heard, new BroadcastConfiguration(), null);
        // Two channels of 32-bit floats at 44.1 kHz, so one frame takes 8 bytes.
        AudioDevice audio = session.createAudioInputSource(2, BroadcastConfiguration.AudioSampleRate.RATE_44100, AudioDevice.Format.FLOAT32);
        float[] stats = new float[2];
        // A direct buffer in native byte order holding one frame: -0.8 for the first channel and
        // 0.6 for the second.
        ByteBuffer floats = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder()).putFloat(-0.8f).putFloat(0.6f);

        audio.setStatsCallback((peak, rms) -> {
            stats[0] = peak;
            stats[1] = rms;
        });
        // The return value is the count of bytes taken, 8 here.
        assertEquals(8, audio.appendBuffer(floats, 8, 0));
        // The stats are checked only after the main looper has run.
        Host.idle();
        // Peak is the largest magnitude, 0.8, and RMS is sqrt((0.64 + 0.36) / 2) = sqrt(0.5),
        // about 0.707.
        assertEquals(0.8f, stats[0], 1e-6);
        assertEquals(Math.sqrt(0.5), stats[1], 1e-6);
        // A heap buffer of the right size is refused with -1.
        assertEquals(-1, audio.appendBuffer(ByteBuffer.allocate(8), 8, 0));
        // A length of 16 on an 8-byte buffer is refused with -1.
        assertEquals(-1, audio.appendBuffer(floats, 16, 0));
        // An oversized direct buffer of 5760004 bytes is refused as well.
        assertEquals(-1, audio.appendBuffer(ByteBuffer.allocateDirect(5760004), 5760004, 0));

        // Three channels are refused synchronously with ERROR_INVALID_PARAMETER.
        assertEquals(ErrorType.ERROR_INVALID_PARAMETER, error(() -> session.createAudioInputSource(3, BroadcastConfiguration.AudioSampleRate.RATE_48000, AudioDevice.Format.INT16)));
        session.release();
        // Release finishes asynchronously, so the test waits for isReady to turn false before
        // checking that both kinds of source are refused with ERROR_INVALID_STATE.
        CaptureJobsTest.await(() -> !session.isReady());
        assertEquals(ErrorType.ERROR_INVALID_STATE, error(session::createImageInputSource));
        assertEquals(ErrorType.ERROR_INVALID_STATE, error(() -> session.createAudioInputSource(1, BroadcastConfiguration.AudioSampleRate.RATE_48000, AudioDevice.Format.INT16)));
    }

    @Test
    public void systemCaptureNeedsANotificationAndACaptureService() {
        BroadcastSession session = new BroadcastSession(context, heard, new BroadcastConfiguration(), null);
        // The notification comes from the session's own builder.
        Notification notification = session.createServiceNotificationBuilder("capture", "Screen capture", new Intent()).build();
        Intent grant = new HostMediaProjection().grant();

        // A null notification is refused, even with the capture service class.
        assertEquals(ErrorType.ERROR_INVALID_PARAMETER, error(() -> session.createSystemCaptureSources(grant, CaptureJobsTest.CaptureService.class, null, null)));
        // A notification with a plain Service class, rather than the capture service, is refused
        // too.
        assertEquals(ErrorType.ERROR_INVALID_PARAMETER, error(() -> session.createSystemCaptureSources(grant, android.app.Service.class, notification, null)));
        // Neither refused call bound a service.
        assertTrue(shadowOf(context).getBoundServiceConnections().isEmpty());
        // Stopping when no capture was started unbinds nothing.
        session.stopSystemCapture();
        assertTrue(shadowOf(context).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void theNetworkTestReportsEightSecondsByDefaultAndRefusesAnEmptyKey() {
        BroadcastSession session = new BroadcastSession(context, heard, new BroadcastConfiguration(), null);
        List<BroadcastSessionTest.Status> statuses = new ArrayList<>();
        List<BroadcastSessionTest.Result> emptyKey = new ArrayList<>();

        // A valid key gathers only each result's status; the empty key gathers whole results so
        // its exception can be read.
        session.recommendedVideoSettings("rtmp://localhost/app/", "key", result -> statuses.add(result.status));
        session.recommendedVideoSettings("rtmp://localhost/app/", "", emptyKey::add);
        // At 7999 ms of fake time no SUCCESS has arrived.
        Host.idleFor(7999);
        assertFalse(statuses.contains(BroadcastSessionTest.Status.SUCCESS));
        // One more millisecond reaches 8000 ms: nine statuses in all, the ninth being SUCCESS.
        Host.idleFor(1);
        assertEquals(9, statuses.size());
        assertEquals(BroadcastSessionTest.Status.SUCCESS, statuses.get(8));
        // The second result for the empty key carries ERROR_INVALID_PARAMETER.
        assertEquals(ErrorType.ERROR_INVALID_PARAMETER, emptyKey.get(1).exception.getError());
    }

    @Test
    public void scoLinksABluetoothMicrophoneOnlyWhenAskedAndFollowsTheHost() {
        List<String> heardSco = new ArrayList<>();
        Bluetooth.registerBluetoothScoConnectedCallback(new Bluetooth.BluetoothScoConnectedCallback() {
            @Override
            public void onBluetoothScoConnected() {
                heardSco.add("connected");
            }

            @Override
            public void onBluetoothScoDisconnected() {
                heardSco.add("disconnected");
            }
        });
        // Only the deviceId is set on this descriptor.
        Device.Descriptor mic = new Device.Descriptor();
        mic.deviceId = "9";

        // Discovering the microphone before SCO is requested registers no receiver.
        Bluetooth.onNewBluetoothDeviceDiscovered(context, mic);
        assertFalse(shadowOf(context).hasReceiverForIntent(scoUpdates));
        // Once SCO is requested, discovering the microphone again registers the receiver, and
        // CONNECTED reaches the callback.
        Bluetooth.startBluetoothSco(context);
        Bluetooth.onNewBluetoothDeviceDiscovered(context, mic);
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertEquals(List.of("connected"), heardSco);

        // an error that CONNECTED follows within the retries keeps the link
        sco(AudioManager.SCO_AUDIO_STATE_ERROR);
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        // Ten seconds is well past the retries, yet the receiver stays.
        Host.idleFor(10000);
        assertTrue(shadowOf(context).hasReceiverForIntent(scoUpdates));

        // an error that nothing follows tears the link down after the retries, about 5 s
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTING);
        sco(AudioManager.SCO_AUDIO_STATE_ERROR);
        // After 4 s the receiver is still there; by 6 s it is gone.
        Host.idleFor(4000);
        assertTrue(shadowOf(context).hasReceiverForIntent(scoUpdates));
        Host.idleFor(2000);
        assertFalse(shadowOf(context).hasReceiverForIntent(scoUpdates));

        // the microphone again, then its removal, which is heard
        Bluetooth.onNewBluetoothDeviceDiscovered(context, mic);
        // SCO is still requested, so rediscovery registers the receiver again.
        assertTrue(shadowOf(context).hasReceiverForIntent(scoUpdates));
        Bluetooth.onBluetoothDeviceDisconnected(context, mic);
        assertFalse(shadowOf(context).hasReceiverForIntent(scoUpdates));
        // CONNECTED after the error was heard a second time, so two connects come before the
        // single disconnect.
        assertEquals(List.of("connected", "connected", "disconnected"), heardSco);
    }

    private void sco(int state) {
        // Idles the main looper so the receiver has handled the state before the next assertion.
        context.sendBroadcast(new Intent(scoUpdates).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        Host.idle();
    }
}

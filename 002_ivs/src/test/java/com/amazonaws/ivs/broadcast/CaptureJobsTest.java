/*
 * Drives capture from the app side: camera control and frames, image and PCM audio fed by the app,
 * and screen and system audio capture through a bound service. It also covers network tests for
 * recommended settings, codec discovery against the encoders the host lists, and Bluetooth SCO
 * switching. Each test starts after Host.phone, with camera and microphone permission granted, and
 * acts through the public API. It then uses Host's idle helpers so asynchronous work lands before
 * the assertions. SCO is switched off after every test.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs B8 to B13, run as an app runs them, through the broadcast core's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {
    /**
     * Listener shared with SessionJobsTest and passed to each session created here.
     */
    private final SessionJobsTest.Heard heard = new SessionJobsTest.Heard();
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.phone();
        Host.grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so SCO started by b13 does not stay on into the next test.
        Bluetooth.stopBluetoothSco(context);
    }

    /**
     * The test fails as soon as Host.idleUntil reports the condition still unmet.
     */
    static void await(BooleanSupplier condition) {
        assertTrue(Host.idleUntil(condition));
    }

    /** A frame reaches the surface, as from a camera or an app drawing into it. */
    static void draw(Surface surface) {
        // lockCanvas(null) locks the whole surface, and posting it straight back queues one frame
        // with whatever the canvas holds.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    /** Camera "0" crops its 4000x3000 sensor for up to 4x digital zoom. */
    static void zoomingBackCamera() throws Exception {
        // The test relies on later lookups of camera "0" seeing the values set through this
        // shadow.
        CameraCharacteristics characteristics = ((CameraManager) Host.context().getSystemService(Context.CAMERA_SERVICE)).getCameraCharacteristics("0");
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // The 4 set here becomes the maximum zoom factor that the capabilities report.
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
    }

    @Test
    public void b8ControlsTheCameraAndHearsItsFrames() throws Exception {
        zoomingBackCamera();
        // Relies on the camera being the first local device listed.
        CameraSource camera = (CameraSource) new DeviceDiscovery(context).listLocalDevices().get(0);
        BroadcastSession session = new BroadcastSession(context, heard, new BroadcastConfiguration(), null);
        List<ImageDeviceFrame> frames = new ArrayList<>();
        List<Boolean> onMain = new ArrayList<>();

        assertTrue(camera.getCapabilities().isZoomSupported());
        assertEquals(4f, camera.getCapabilities().getMaxZoomFactor(), 0);
        // 2.5 is within the 4x limit; 5 exceeds it and is refused with IllegalArgumentException.
        camera.setOptions(new CameraSource.Options.Builder().setZoomFactor(2.5f).build());
        assertThrows(IllegalArgumentException.class, () -> camera.setOptions(new CameraSource.Options.Builder().setZoomFactor(5f).build()));

        session.attachDevice(camera);
        // The input surface exists only once the attach has taken effect, so the test waits for
        // it.
        await(() -> camera.getInputSurface() != null);
        camera.setOnFrameCallback(frame -> {
            frames.add(frame);
            onMain.add(Looper.myLooper() == Looper.getMainLooper());
        });
        draw(camera.getInputSurface());
        await(() -> frames.size() == 1);
        // A 90-degree rotation swaps width and height, so the first frame's 1920x1080 becomes
        // 1080x1920.
        camera.setRotation(ImageDevice.Rotation.ROTATION_90);
        draw(camera.getInputSurface());
        await(() -> frames.size() == 2);

        assertEquals(new BroadcastConfiguration.Vec2(1920, 1080), frames.get(0).size);
        assertEquals(new BroadcastConfiguration.Vec2(1080, 1920), frames.get(1).size);
        assertTrue(frames.get(1).embeddedMessages.isEmpty());
        // Both frame callbacks ran on the main looper.
        assertEquals(List.of(true, true), onMain);
    }

    @Test
    public void b9FeedsImageAndAudioFromTheApp() throws Exception {
        // With the landscape preset, a new image source starts at 1280x720.
        BroadcastSession session = new BroadcastSession(context, heard, Presets.Configuration.STANDARD_LANDSCAPE, null);
        SurfaceSource image = session.createImageInputSource();
        AudioDevice audio = session.createAudioInputSource(1, BroadcastConfiguration.AudioSampleRate.RATE_48000, AudioDevice.Format.INT16);
        List<BroadcastConfiguration.Vec2> sizes = new ArrayList<>();
        float[] stats = new float[2];
        // The eight bytes hold four 16-bit samples in native byte order.
        ByteBuffer pcm = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder());
        pcm.putShort((short) 16384).putShort((short) -16384).putShort((short) 8192).putShort((short) -8192);

        // Sources created by the session are attached at once, in the order they were created.
        assertEquals(List.of(image, audio), session.listAttachedDevices());
        image.setOnFrameCallback(frame -> sizes.add(frame.size));
        draw(image.getInputSurface());
        await(() -> sizes.size() == 1);
        // Only frames drawn after setSize carry the new size.
        image.setSize(640, 360);
        draw(image.getInputSurface());
        await(() -> sizes.size() == 2);
        assertEquals(List.of(new BroadcastConfiguration.Vec2(1280, 720), new BroadcastConfiguration.Vec2(640, 360)), sizes);

        audio.setStatsCallback((peak, rms) -> {
            stats[0] = peak;
            stats[1] = rms;
        });
        audio.setGain(0.5f);
        // appendBuffer is expected to take all 8 bytes.
        assertEquals(8, audio.appendBuffer(pcm, 8, 0));
        Host.idle();
        // Gain 0.5 is applied before the stats. 16384/32768 = 0.5 becomes a peak of 0.25, and
        // samples of ±0.25 and ±0.125 give an RMS of sqrt(0.15625/4), about 0.198.
        assertEquals(0.25f, stats[0], 1e-6);
        assertEquals(Math.sqrt((0.0625 + 0.0625 + 0.015625 + 0.015625) / 4), stats[1], 1e-6);

        session.detachDevice(image);
        session.detachDevice(audio);
        // After settling, the audio source's handle is zero, while the image source's handle is
        // polled until it reaches zero.
        Host.settle(session);
        assertTrue(session.listAttachedDevices().isEmpty());
        assertEquals(0, audio.getHandle());
        await(() -> image.getHandle() == 0);
    }

    /** The app's capture service, as it declares it. */
    public static class CaptureService extends SystemCaptureService {
    }

    @Test
    public void b10CapturesTheScreenAndSystemAudio() {
        BroadcastSession session = new BroadcastSession(context, heard, new BroadcastConfiguration(), null);
        HostMediaProjection projection = new HostMediaProjection();
        Intent bind = new Intent(context, CaptureService.class);
        SystemCaptureService service = Robolectric.setupService(CaptureService.class);
        // Makes binding to CaptureService return this service's own binder, so the session reaches
        // the service object set up here.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        List<Device> sources = new ArrayList<>();

        Notification notification = session.createServiceNotificationBuilder("capture", "Screen capture", new Intent()).build();
        // Sources arrive through the callback only after idling.
        session.createSystemCaptureSources(projection.grant(), CaptureService.class, notification, sources::addAll);
        Host.idle();

        // The notification shown in the foreground carries the library's capture drawable as its
        // small icon.
        assertEquals(R.drawable.ivs_broadcast_capture_notification_small, notification.getSmallIcon().getResId());
        assertSame(notification, shadowOf(service).getLastForegroundNotification());
        // The callback's list, screen then system audio, is also what the session has attached.
        assertEquals(sources, session.listAttachedDevices());
        assertEquals(Device.Descriptor.DeviceType.SCREEN, sources.get(0).getDescriptor().type);
        assertEquals(Device.Descriptor.DeviceType.SYSTEM_AUDIO, sources.get(1).getDescriptor().type);

        // Stopping detaches both sources, stops the projection and unbinds the service connection
        // once.
        session.stopSystemCapture();
        Host.settle(session);
        assertTrue(session.listAttachedDevices().isEmpty());
        assertTrue(projection.stopped);
        assertEquals(1, shadowOf(context).getUnboundServiceConnections().size());
    }

    @Test
    public void b11TestsTheNetworkForRecommendedSettings() {
        BroadcastSession session = new BroadcastSession(context, heard, Presets.Configuration.STANDARD_LANDSCAPE, null);
        List<BroadcastSessionTest.Result> results = new ArrayList<>();
        List<BroadcastSessionTest.Result> malformed = new ArrayList<>();
        List<BroadcastSessionTest.Result> cancelled = new ArrayList<>();

        // Three requests: a valid endpoint, a URL without a host, and one cancelled after its
        // first idle.
        session.recommendedVideoSettings("rtmps://localhost:443/app/", "sk_local_key", 3, results::add);
        session.recommendedVideoSettings("rtmps:/no host", "sk_local_key", malformed::add);
        BroadcastSessionTest stopped = session.recommendedVideoSettings("rtmps://localhost:443/app/", "sk_local_key", cancelled::add);
        Host.idle();
        stopped.cancel();
        Host.idleFor(10000);

        List<Object> seen = new ArrayList<>();
        results.forEach(result -> seen.add(result.status + " " + result.progress));
        // Progress rises from 0 through two TESTING steps in thirds to 1 at SUCCESS; the last
        // result carries the recommendations.
        assertEquals(List.of("CONNECTING 0.0", "TESTING 0.33333334", "TESTING 0.6666667", "SUCCESS 1.0"), seen);
        BroadcastConfiguration.Video[] recommended = results.get(3).recommendations;
        // The recommendations run from 1280x720 down to 640x360.
        assertEquals(new BroadcastConfiguration.Vec2(1280, 720), recommended[0].getSize());
        assertEquals(new BroadcastConfiguration.Vec2(640, 360), recommended[1].getSize());
        // The malformed URL's second result is the error, with ERROR_INVALID_PARAMETER.
        assertEquals(BroadcastSessionTest.Status.ERROR, malformed.get(1).status);
        assertEquals(ErrorType.ERROR_INVALID_PARAMETER, malformed.get(1).exception.getError());
        // Only the result delivered before cancel arrives, even after idling for 10000 more.
        assertEquals(1, cancelled.size());
    }

    /** B12: H264 always; H265 where the host's HEVC encoder takes the size, else ERROR_NOT_AVAILABLE. */
    @Test
    public void b12DiscoversTheCodecsTheHostEncodersAllow() {
        // an HEVC encoder up to level 3.1 (720p at 30 fps), as a device lists it
        CodecProfileLevel level = new CodecProfileLevel();
        // The host lists one HEVC encoder, Main profile with a 1280x720 format and surface input.
        level.profile = CodecProfileLevel.HEVCProfileMain;
        level.level = CodecProfileLevel.HEVCMainTierLevel31;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.test.hevc.encoder").setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1280, 720))
                        .setProfileLevels(new CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        CodecDiscovery discovery = new CodecDiscovery(context);

        // At 1280x720 both codecs are found, H264 first. Each comes with a locked configuration of
        // that size whose codec matches its name.
        List<CodecDiscovery.Result> hd = gather(discovery, 1280, 720);
        assertEquals(2, hd.size());
        assertEquals("H264", hd.get(0).videoCodecName);
        assertEquals("H265", hd.get(1).videoCodecName);
        for (CodecDiscovery.Result result : hd) {
            assertNull(result.exception);
            assertEquals(new BroadcastConfiguration.Vec2(1280, 720), result.configuration.getSize());
            assertEquals(result.videoCodecName, result.configuration.getCodec().name);
            assertThrows(UnsupportedOperationException.class, () -> result.configuration.setTargetFramerate(60));
        }

        // Same order at 1920x1080, but the H265 result holds no configuration, only the exception.
        List<CodecDiscovery.Result> fullHd = gather(discovery, 1920, 1080);
        assertEquals("H264", fullHd.get(0).videoCodecName);
        assertNull(fullHd.get(1).configuration);
        assertEquals(ErrorType.ERROR_NOT_AVAILABLE, fullHd.get(1).exception.getError());

        // once released, the encoders are not tried and nothing is reported
        discovery.release();
        assertTrue(gather(discovery, 1280, 720).isEmpty());
    }

    /**
     * Asks for codecs for a default video resized to the given size. It idles so the asynchronous
     * callback runs, then returns what was delivered, or an empty list if the callback never
     * fired.
     */
    private static List<CodecDiscovery.Result> gather(CodecDiscovery discovery, int width, int height) {
        BroadcastConfiguration.Video video = new BroadcastConfiguration().video;
        video.setSize(width, height);
        List<CodecDiscovery.Result> results = new ArrayList<>();
        discovery.gatherAvailableCodecs("customer", video, results::addAll);
        Host.idle();
        return results;
    }

    /** B13: with SCO switched on, a Bluetooth headset's microphone gets a SCO link; switching off tears it down. */
    @Test
    public void b13SwitchesBluetoothScoOnAndOff() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Intent scoUpdates = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // A session must exist so that SCO state changes have a listener to register.
        new BroadcastSession(context, heard, new BroadcastConfiguration(), null);

        Bluetooth.startBluetoothSco(context);
        assertTrue(audioManager.isBluetoothScoOn());
        Host.addMicrophone(9, AudioSystem.DEVICE_IN_BLUETOOTH_SCO_HEADSET, "headset");
        // The SCO state receiver is registered only once the headset microphone has been added and
        // the host has idled.
        Host.idle();
        assertTrue(shadowOf(context).hasReceiverForIntent(scoUpdates));

        Bluetooth.stopBluetoothSco(context);
        assertFalse(audioManager.isBluetoothScoOn());
        // After stop, both the SCO flag and that receiver must be gone.
        assertFalse(shadowOf(context).hasReceiverForIntent(scoUpdates));
    }
}

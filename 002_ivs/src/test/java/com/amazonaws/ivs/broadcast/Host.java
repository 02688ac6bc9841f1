/*
 * Sets up the emulated host for the broadcast tests: cameras and microphones through Robolectric's
 * shadows, granted permissions, control of the main looper, and reflective reads of the device
 * callbacks the shadows hold. phone() is the usual setup, called from each test class's @Before,
 * and the descriptors the tests expect (camera:0, camera:1, microphone:7:bottom) come from the
 * values it passes. settle and idleUntil join the session's background device work to the faked
 * main looper: a flag set by the session's callback is polled while queued main-thread tasks run.
 */
package com.amazonaws.ivs.broadcast;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioDevicePort;
import android.media.AudioFormat;
import android.media.AudioGain;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.Looper;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** The host's cameras, microphones and permissions, set up through Robolectric's shadows. */
final class Host {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void addCamera(String id, int facing) {
        // Every camera reports sensor orientation 90 and the output sizes 1920x1080 and 640x480;
        // the larger size is what the tests later see as frame size and pixel width.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(640, 480)).build());
        // The shadow's addCamera makes the camera visible to CameraManager listings and to its
        // availability callbacks, which is how added and removed cameras are seen.
        shadowOf((CameraManager) context().getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    /** An input device of an internal type (AudioSystem.DEVICE_IN_*): Robolectric's builder makes outputs. */
    static void addMicrophone(int id, int internalType, String address) {
        // AudioHandle and the AudioDevicePort constructor are hidden, so both are reached by
        // reflection; the id passed here is the id the device later reports.
        Class<?> handleClass = ReflectionHelpers.loadClass(AudioDevicePort.class.getClassLoader(), "android.media.AudioHandle");
        Object handle = ReflectionHelpers.callConstructor(handleClass.asSubclass(Object.class), ClassParameter.from(int.class, id));
        int[] none = {};
        // The ClassParameter list must match the hidden constructor's parameter types in order, or
        // callConstructor fails. It gives the port the name "mic", sample rates 44100 and 48000,
        // one mono input mask, 16-bit PCM, no gains, the given internal type and address, and
        // empty arrays elsewhere.
        AudioDevicePort port = ReflectionHelpers.callConstructor(AudioDevicePort.class,
                new ClassParameter<>(handleClass, handle), ClassParameter.from(String.class, "mic"),
                ClassParameter.from(int[].class, new int[] {44100, 48000}),
                ClassParameter.from(int[].class, new int[] {AudioFormat.CHANNEL_IN_MONO}), ClassParameter.from(int[].class, none),
                ClassParameter.from(int[].class, new int[] {AudioFormat.ENCODING_PCM_16BIT}),
                ClassParameter.from(AudioGain[].class, new AudioGain[0]), ClassParameter.from(int.class, internalType),
                ClassParameter.from(String.class, address), ClassParameter.from(int[].class, none), ClassParameter.from(int[].class, none));
        // The true flag also tells the registered audio device callbacks, so a session or
        // discovery that is already listening hears the new microphone.
        shadowOf((AudioManager) context().getSystemService(Context.AUDIO_SERVICE)).addInputDevice(new AudioDeviceInfo(port), true);
    }

    /** A front and a back camera, and the built-in microphone. */
    static void phone() {
        // Camera 0 faces back and camera 1 front; the microphone has id 7 and address "bottom".
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        addMicrophone(7, AudioSystem.DEVICE_IN_BUILTIN_MIC, "bottom");
    }

    static void grant(String... permissions) {
        // Replaces the requested permissions wholesale and marks each one granted, so a later call
        // replaces earlier grants rather than adding to them. Without any call, no permission is
        // granted.
        PackageInfo info = shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName());
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = new int[permissions.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
    }

    static void removeCamera(String id) {
        shadowOf((CameraManager) context().getSystemService(Context.CAMERA_SERVICE)).removeCamera(id);
    }

    static Collection<?> cameraCallbacks() {
        // registeredCallbacks is a static field of the shadow, so it holds callbacks from every
        // CameraManager in the test.
        return ReflectionHelpers.getStaticField(ShadowCameraManager.class, "registeredCallbacks");
    }

    static Collection<?> audioCallbacks() {
        // This list belongs to the audio manager's shadow, read reflectively after a release to
        // check that nothing stays registered.
        return ReflectionHelpers.getField(shadowOf((AudioManager) context().getSystemService(Context.AUDIO_SERVICE)), "audioDeviceCallbacks");
    }

    static void idle() {
        // Runs only the main-looper tasks already due; the fake clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Moves the fake clock forward and runs each task that falls due, which is how the tests
        // hit delays such as 500 ms or 8000 ms exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the session's queued device work, then runs what it posted to the main thread. */
    static void settle(Session session) {
        // The session's callback sets the flag, and idleUntil keeps running the main looper so
        // that work posted there meanwhile also runs. If 5 s pass first, the result is discarded
        // and the test's own assertions catch it.
        boolean[] done = {false};
        session.awaitDeviceChanges(() -> done[0] = true);
        idleUntil(() -> done[0]);
    }

    /**
     * Runs the main looper until the condition holds, for up to 5 s (the media and stage threads
     * work on their own); true if it holds. Robolectric fakes the clock here: the wait is bounded
     * by a count of real pauses.
     */
    static boolean idleUntil(BooleanSupplier done) {
        // Each round runs due main-looper tasks, then parks for 1 ms of real time so the
        // background threads can progress; 5000 rounds come to about 5 s. The condition is read
        // once more at the end, so a change in the last round still counts.
        for (int i = 0; i < 5000 && !done.getAsBoolean(); i++) {
            idle();
            LockSupport.parkNanos(1_000_000);
        }
        return done.getAsBoolean();
    }

    /**
     * Only static helpers; never instantiated.
     */
    private Host() {
    }
}

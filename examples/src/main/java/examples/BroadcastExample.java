/*
 * Shows a broadcast from one activity. It creates a BroadcastSession with the front-camera device
 * preset, shows each device it lists and attaches, adds the session's preview and then starts the
 * stream. The status view and standard output both get each line through show. The listener keeps
 * the last state, and the test polls that state on the main looper until it reaches CONNECTED. The
 * test then moves the activity through stop, where the session stops, and destroy, where it is
 * released. Before the activity is built, a front camera must be added to Robolectric's camera
 * manager.
 */
package examples;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.util.Size;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.amazonaws.ivs.broadcast.BroadcastException;
import com.amazonaws.ivs.broadcast.BroadcastSession;
import com.amazonaws.ivs.broadcast.Device;
import com.amazonaws.ivs.broadcast.Presets;
import com.amazonaws.ivs.broadcast.ShadowBroadcastSession;
import com.amazonaws.ivs.broadcast.ShadowDeviceDescriptor;
import com.amazonaws.ivs.broadcast.ShadowImagePreviewView;
import com.amazonaws.ivs.broadcast.ShadowMixer;
import com.amazonaws.ivs.broadcast.ShadowSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Broadcast: lists the devices, creates a session with the front camera and the microphone,
 * starts it to an rtmps ingest, shows the states, stops. The host has a front camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceDescriptor.class, ShadowSession.class, ShadowBroadcastSession.class,
        ShadowMixer.class, ShadowImagePreviewView.class})
public class BroadcastExample {

    /** The app's broadcast screen: its status lines and the preview of what is broadcast. */
    public static class BroadcastActivity extends Activity {
        /**
         * session.start receives this URL and key, and the URL also appears in the status.
         */
        private static final String INGEST_URL = "rtmps://localhost:443/app/";
        private static final String STREAM_KEY = "sk_example_stream_key";

        private BroadcastSession session;
        private TextView status;
        /**
         * Last state the listener reported; the test loop reads it to know when the session has
         * connected.
         */
        private BroadcastSession.State state;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            status = new TextView(this);
            layout.addView(status);
            setContentView(layout);

            // Only describes the host's devices and attaches none of them; with the camera from
            // addFrontCamera present, that camera is among them.
            for (Device.Descriptor device : BroadcastSession.listAvailableDevices(this)) {
                show("Device: " + device.friendlyName + " (" + device.urn + ")");
            }
            // The portrait preset sets the stream's configuration, and the front-camera preset
            // picks the devices the session attaches when it is created.
            session = new BroadcastSession(this, new BroadcastSession.Listener() {
                @Override
                public void onStateChanged(@NonNull BroadcastSession.State newState) {
                    state = newState;
                    show("State: " + newState);
                }

                @Override
                public void onError(@NonNull BroadcastException exception) {
                    show("Error: " + exception.getMessage());
                }
            }, Presets.Configuration.STANDARD_PORTRAIT, Presets.Devices.FRONT_CAMERA(this));
            // The listing, the preview and the start sit in the block passed to awaitDeviceChanges
            // rather than running straight after the constructor.
            session.awaitDeviceChanges(() -> {
                for (Device device : session.listAttachedDevices()) {
                    // getDeviceBinding gives the mixer slot the attached device is bound to.
                    show("Attached: " + device.getDescriptor().friendlyName + " in slot "
                            + session.getMixer().getDeviceBinding(device));
                }
                layout.addView(session.getPreviewView());
                show("Starting to " + INGEST_URL + " (session " + session.getSessionId() + ")");
                session.start(INGEST_URL, STREAM_KEY);
            });
        }

        @Override
        protected void onStop() {
            super.onStop();
            // Stopping here ends the stream when the screen is no longer visible; release waits
            // for onDestroy, which comes after onStop.
            session.stop();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            session.release();
        }

        private void show(String line) {
            // Shows each line twice: on screen and on standard output, where the example's output
            // appears.
            status.append(line + "\n");
            System.out.println(line);
        }
    }

    @Test
    public void broadcast() throws InterruptedException {
        addFrontCamera();
        ActivityController<BroadcastActivity> controller = Robolectric.buildActivity(BroadcastActivity.class).setup();
        // Runs at most 500 rounds, each one running the main looper's pending tasks, where the
        // state callbacks arrive, and then sleeping 10 ms, which allows roughly five seconds in
        // all.
        for (int i = 0; controller.get().state != BroadcastSession.State.CONNECTED; i++) {
            if (i == 500) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Pause then stop reaches onStop, so the session stops; idling the looper delivers the
        // resulting callbacks before destroy releases the session.
        controller.pause().stop();
        ShadowLooper.idleMainLooper();
        controller.destroy();
    }

    private static void addFrontCamera() {
        // Describes a front-facing camera with sensor orientation 270 and a single 1280x720 output
        // size, registered under id "1".
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1280, 720)).build());
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        ShadowCameraManager host = Shadow.extract(cameras);
        host.addCamera("1", characteristics);
    }
}

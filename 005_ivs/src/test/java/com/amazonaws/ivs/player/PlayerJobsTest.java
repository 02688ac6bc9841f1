/*
 * Runs the player end to end under Robolectric. Helpers write HLS playlists into a temporary
 * folder and advance the main looper's clock, which both delivers posted reports and moves
 * playback time. Others record listener reports as strings, drive a MediaSession through its
 * binder callback stub, and find and run the analytics jobs queued in JobScheduler against a local
 * HTTP server. The tests check positions and report order, the configuration handed to the core,
 * the posted analytics body and the arithmetic that fits video into a view.
 */
package com.amazonaws.ivs.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Matrix;
import android.media.session.MediaSession;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.SurfaceView;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One test per player job (P1-P5), each run as an app runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    /**
     * JUnit deletes the folder and the playlists in it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final Context context = RuntimeEnvironment.getApplication();

    /** Writes an HLS media playlist of segments of the given seconds. */
    static Uri playlist(TemporaryFolder folder, boolean ended, double... segments) throws IOException {
        // Target duration 10 is the header every playlist gets; the segments below set the media's
        // length.
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
        for (int i = 0; i < segments.length; i++) {
            // One EXTINF entry per segment, named segment0.ts, segment1.ts and so on. Segments of
            // 4, 4 and 2 seconds give 10 s of media.
            text.append("#EXTINF:").append(segments[i]).append(",\nsegment").append(i).append(".ts\n");
        }
        File file = folder.newFile();
        // ENDLIST marks the playlist complete. Without it the media reads as live.
        Files.writeString(file.toPath(), ended ? text + "#EXT-X-ENDLIST\n" : text.toString());
        return Uri.fromFile(file);
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task due by then. In these tests
        // the player's position follows this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Writes down what the player reports. */
    static class Recorder extends Player.Listener {
        /**
         * Reports are kept in arrival order, so a test compares whole sequences.
         */
        final List<String> heard = new ArrayList<>();
        public void onStateChanged(Player.State state) { heard.add(state.name()); }
        public void onCue(Cue cue) { heard.add("cue"); }
        public void onDurationChanged(long duration) { heard.add("duration " + duration); }
        public void onError(PlayerException e) { heard.add("error " + e.getErrorType()); }
        public void onRebuffering() { heard.add("rebuffering"); }
        public void onSeekCompleted(long position) { heard.add("seek " + position); }
        public void onVideoSizeChanged(int width, int height) { heard.add("size"); }
        public void onQualityChanged(Quality quality) { heard.add("quality"); }
        public void onMetadata(String type, ByteBuffer data) { heard.add("metadata"); }
        public void onNetworkUnavailable() { heard.add("network"); }
    }

    @Test
    public void p1PlaysTheLoadedPlaylist() throws Exception {
        MediaPlayer player = new MediaPlayer.Builder(context).build();
        Recorder recorder = new Recorder();
        player.addListener(recorder);
        player.load(playlist(folder, true, 4, 4, 2));
        player.play();
        idle(2000);
        // Two seconds at rate 1 give 2000 ms. One more second at rate 2 adds 2000, for 4000, and
        // pausing holds it there.
        assertEquals(2000, player.getPosition());
        player.setPlaybackRate(2);
        idle(1000);
        assertEquals(4000, player.getPosition());
        player.pause();
        idle(1000);
        assertEquals(4000, player.getPosition());
        // 60000 lies past the 10000 ms duration, so the seek reports 10000. The next seek goes to
        // 7000.
        player.seekTo(60000);
        player.seekTo(7000);
        player.play();
        // The rate stays 2, so 1.5 s plays 3000 ms from 7000 and reaches the 10000 end, which
        // gives ENDED.
        idle(1500);
        assertEquals(List.of("duration 10000", "READY", "PLAYING", "IDLE", "seek 10000", "seek 7000",
            "PLAYING", "ENDED"), recorder.heard);
        assertEquals(10000, player.getPosition());
    }

    /** Calls the session as the system does for a controller's transport controls. */
    static void control(MediaSession session, String name, ClassParameter<?>... args) {
        // The stub's methods take three caller arguments before their own: a package name and two
        // ints.
        ClassParameter<?>[] all = new ClassParameter<?>[args.length + 3];
        all[0] = from(String.class, "controller");
        all[1] = from(int.class, 0);
        all[2] = from(int.class, 0);
        System.arraycopy(args, 0, all, 3, args.length);
        // mCbStub is the session's private binder stub, so it is reached by reflection.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), name, all);
        // idle(0) runs the queued callback and the reports it posts without moving the clock.
        idle(0);
    }

    @Test
    public void p2MediaSessionDrivesThePlayer() throws Exception {
        MediaPlayer player = new MediaPlayer.Builder(context).build();
        Recorder recorder = new Recorder();
        player.addListener(recorder);
        MediaSession session = new MediaSession(context, "player");
        session.setCallback(new MediaSessionCallback(player));
        Uri uri = playlist(folder, true, 6);
        control(session, "onPrepareFromUri", from(Uri.class, uri), from(Bundle.class, null));
        control(session, "onPlay");
        // At rate 2, the one-second idle below moves the position to 2000.
        control(session, "onSetPlaybackSpeed", from(float.class, 2f));
        idle(1000);
        assertEquals(2000, player.getPosition());
        control(session, "onPause");
        control(session, "onSeekTo", from(long.class, 500L));
        // Playing from the same Uri loads it again, so duration, READY and PLAYING repeat. onStop
        // then ends with IDLE.
        control(session, "onPlayFromUri", from(Uri.class, uri), from(Bundle.class, null));
        control(session, "onStop");
        assertEquals(List.of("duration 6000", "READY", "PLAYING", "IDLE", "seek 500", "duration 6000",
            "READY", "PLAYING", "IDLE"), recorder.heard);
        session.release();
    }

    @Test
    public void p3SessionConfigIsMergedAtBuildAndReplacedPerLoad() throws Exception {
        SessionConfig config = new SessionConfig().addAnalyticsProperty("app", "one")
            .setAdaptiveBitrateSurfaceSizeFilterEnabled(true);
        MediaPlayer player = new MediaPlayer.Builder(context).sessionConfig(config).build();
        ShadowCorePlayerImpl core = Shadow.extract(player);
        JSONObject handed = new JSONObject(core.configuration);
        JSONObject abr = handed.getJSONObject("adaptiveBitrate");
        // The session's setting sits in adaptiveBitrate next to keys it never set, so the build
        // merges into the player's own configuration.
        assertTrue(abr.getBoolean("surfaceSizeFilterEnabled"));
        assertTrue(abr.getBoolean("useSourceGroupBufferReplacement"));
        assertTrue(handed.getJSONObject("media").has("codecConfigs"));
        assertEquals("one", handed.getJSONObject("analytics").getJSONObject("additionalEventProperties").get("app"));

        Uri uri = playlist(folder, true, 1);
        player.load(uri);
        // A plain Uri load hands the core no session config.
        assertNull(core.sessionConfig);
        player.load(new MediaPlayer.LoadOptions(uri)
            .setSessionConfig(new SessionConfig().addAnalyticsProperty("app", "two")));
        JSONObject load = new JSONObject(core.sessionConfig);
        assertEquals("two", load.getJSONObject("analytics").getJSONObject("additionalEventProperties").get("app"));
        // The per-load config replaces the build-time one. The build's surface-size filter setting
        // is absent from it.
        assertFalse(load.getJSONObject("adaptiveBitrate").has("surfaceSizeFilterEnabled"));
    }

    static List<PersistableBundle> jobs(Context context, String event) {
        List<PersistableBundle> extras = new ArrayList<>();
        // Every pending job must belong to AnalyticsService. A job is kept when its events JSON
        // holds the quoted name, which avoids matching longer names that contain it.
        for (JobInfo job : context.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            assertEquals(AnalyticsService.class.getName(), job.getService().getClassName());
            if (job.getExtras().getString("events").contains("\"" + event + "\"")) {
                extras.add(job.getExtras());
            }
        }
        return extras;
    }

    static JobParameters job(PersistableBundle extras) {
        // JobParameters has no public constructor. Only job id 1 and the extras carry values here.
        return ReflectionHelpers.callConstructor(JobParameters.class, from(IBinder.class, null),
            from(String.class, null), from(int.class, 1), from(PersistableBundle.class, extras),
            from(Bundle.class, null), from(ClipData.class, null), from(int.class, 0),
            from(boolean.class, false), from(boolean.class, false), from(boolean.class, false),
            from(Uri[].class, null), from(String[].class, null), from(Network.class, null));
    }

    /** Runs the job in AnalyticsService and waits until the service finishes it. */
    static AnalyticsService runJob(PersistableBundle extras) throws InterruptedException {
        AnalyticsService service = Robolectric.buildService(AnalyticsService.class).create().get();
        assertTrue(service.onStartJob(job(extras)));
        // Polls up to 500 times every 10 ms, about 5 s. It returns even if the job never finishes,
        // and the test checks that afterwards.
        for (int i = 0; i < 500 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(10);
        }
        return service;
    }

    static HttpServer receiver(BlockingQueue<String> bodies) throws IOException {
        // Port 0 lets the system choose a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request is recorded as one line: method, content type and body.
            bodies.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void p4PlaybackAnalyticsArePostedByTheJob() throws Exception {
        // Clears jobs left by earlier tests so the counts below start from zero.
        context.getSystemService(JobScheduler.class).cancelAll();
        MediaPlayer player = new MediaPlayer.Builder(context).build();
        player.load(playlist(folder, true, 4));
        player.play();
        idle(0);
        // Exactly one job carries the init event.
        assertEquals(1, jobs(context, "tmp_video_init").size());
        PersistableBundle extras = jobs(context, "tmp_video_play").get(0);
        assertEquals("https://data-staging.stats.live-video.net/", extras.getString("url"));
        String events = extras.getString("events");
        assertEquals("android", new org.json.JSONArray(events).getJSONObject(0)
            .getJSONObject("properties").getString("platform"));

        BlockingQueue<String> bodies = new ArrayBlockingQueue<>(4);
        HttpServer server = receiver(bodies);
        try {
            // Points the job at the local server instead of the URL it was given.
            extras.putString("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            AnalyticsService service = runJob(extras);
            String body = bodies.poll(5, TimeUnit.SECONDS);
            String prefix = "POST application/x-www-form-urlencoded; charset=UTF-8 data=";
            assertTrue(body, body.startsWith(prefix));
            // The body is one form field, data, holding the Base64 of the events JSON. The MIME
            // decoder tolerates line breaks, and the decoded text must equal the events string
            // exactly.
            assertEquals(events, new String(Base64.getMimeDecoder().decode(body.substring(prefix.length())),
                StandardCharsets.UTF_8));
            assertTrue(shadowOf(service).getIsJobFinished());
            // The job finished successfully without asking to be rescheduled.
            assertFalse(shadowOf(service).getIsRescheduleNeeded());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void p5ViewUtilFitsTheVideoIntoTheView() {
        FrameLayout parent = new FrameLayout(context);
        SurfaceView surfaceView = new SurfaceView(context);
        parent.addView(surfaceView, new FrameLayout.LayoutParams(-1, -1));
        parent.layout(0, 0, 400, 300);
        // The parent is 400 by 300 and the video 1600 by 900. The scale is min(0.25, 0.333) =
        // 0.25, which gives 400 by 225.
        ViewUtil.setLayoutParams(surfaceView, 1600, 900);
        assertEquals(400, surfaceView.getLayoutParams().width);
        assertEquals(225, surfaceView.getLayoutParams().height);

        TextureView textureView = new TextureView(context);
        textureView.layout(0, 0, 400, 300);
        // For a 900 by 1600 video in a 400 by 300 view, the scale is min(0.444, 0.1875) = 0.1875.
        // The content is then 168.75 by 300: x scale 168.75/400, y scale 1. Scaling about the
        // centre 200 shifts x by 200 × (1 − 0.421875) = 115.625.
        ViewUtil.setTransform(textureView, 900, 1600);
        float[] values = new float[9];
        textureView.getTransform(null).getValues(values);
        assertEquals(168.75f / 400, values[Matrix.MSCALE_X], 1e-4);
        assertEquals(1f, values[Matrix.MSCALE_Y], 1e-4);
        assertEquals((400 - 168.75f) / 2, values[Matrix.MTRANS_X], 1e-3);
    }
}

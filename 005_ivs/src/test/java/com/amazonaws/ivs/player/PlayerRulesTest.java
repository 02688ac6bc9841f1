/*
 * Checks three rules of the player and its analytics jobs: unreadable media becomes an error for
 * both the listener and the analytics, each load opens its own analytics session with at most one
 * play, and an analytics job finishes even with no events or no receiver. Each test starts from an
 * empty job scheduler and a new MediaPlayer whose events a Recorder keeps in arrival order. The
 * tests drive the clock and read the scheduled jobs through PlayerJobsTest's helpers, finding each
 * job by its event name.
 */
package com.amazonaws.ivs.player;

import static com.amazonaws.ivs.player.PlayerJobsTest.idle;
import static com.amazonaws.ivs.player.PlayerJobsTest.jobs;
import static com.amazonaws.ivs.player.PlayerJobsTest.receiver;
import static com.amazonaws.ivs.player.PlayerJobsTest.runJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.net.Uri;
import android.os.PersistableBundle;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The rules and error paths the player jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    /**
     * Gives each test a new directory for the playlists and files it writes, removed when the test
     * ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final Context context = RuntimeEnvironment.getApplication();
    MediaPlayer player;
    PlayerJobsTest.Recorder recorder = new PlayerJobsTest.Recorder();

    @Before
    public void build() {
        // Cancels any job already scheduled, so the counts that jobs(...) returns start from zero
        // in each test.
        context.getSystemService(JobScheduler.class).cancelAll();
        player = new MediaPlayer.Builder(context).build();
        player.addListener(recorder);
    }

    /**
     * Reads play_session_id from the properties of the first event in the JSON array under
     * "events"; it throws if that extra, the first event or the key is absent.
     */
    static String sessionId(PersistableBundle extras) throws Exception {
        return new JSONArray(extras.getString("events")).getJSONObject(0).getJSONObject("properties")
            .getString("play_session_id");
    }

    @Test
    public void unreadableMediaIsAnErrorForTheListenerAndTheAnalytics() throws Exception {
        // The first load points at a file that is never created and the second at HTML rather than
        // a playlist, so the expected record holds two errors and two error jobs.
        File notPlaylist = folder.newFile();
        Files.writeString(notPlaylist.toPath(), "<html></html>");
        player.load(Uri.fromFile(new File(folder.getRoot(), "missing.m3u8")));
        player.load(Uri.fromFile(notPlaylist));
        player.play();
        idle(1000);
        assertEquals(List.of("error ERROR", "error ERROR"), recorder.heard);
        assertEquals(2, jobs(context, "tmp_video_error").size());
        // The play after the failed loads must not produce a play job.
        assertEquals(0, jobs(context, "tmp_video_play").size());
    }

    @Test
    public void eachLoadStartsAnAnalyticsSessionPlayedOnce() throws Exception {
        Uri uri = PlayerJobsTest.playlist(folder, true, 2);
        player.load(uri);
        player.play();
        idle(500);
        // Pausing, seeking to 0 and playing again all stay within one load; the expected record
        // shows the second PLAYING, but only one play job follows.
        player.pause();
        player.seekTo(0);
        player.play();
        idle(3000);
        assertEquals(List.of("duration 2000", "READY", "PLAYING", "IDLE", "seek 0", "PLAYING", "ENDED"),
            recorder.heard);
        assertEquals(1, jobs(context, "tmp_video_play").size());
        // Loading the same URI again must add a second init job with a different session id from
        // the first.
        player.load(uri);
        idle(0);
        List<PersistableBundle> inits = jobs(context, "tmp_video_init");
        assertEquals(2, inits.size());
        assertNotEquals(sessionId(inits.get(0)), sessionId(inits.get(1)));
    }

    @Test
    public void analyticsJobsFinishWithoutExtrasOrReceiver() throws Exception {
        // Prepares the analytics service before runJob runs its job.
        AnalyticsService.prepare(context);
        BlockingQueue<String> bodies = new ArrayBlockingQueue<>(4);
        HttpServer server = receiver(bodies);
        int port = server.getAddress().getPort();
        PersistableBundle extras = new PersistableBundle();
        // These extras hold a url but no "events", yet the job still finishes; after the server
        // stops, a null poll shows that it received no body.
        extras.putString("url", "http://127.0.0.1:" + port + "/");
        assertTrue(shadowOf(runJob(extras)).getIsJobFinished());
        server.stop(0);
        assertNull(bodies.poll(100, TimeUnit.MILLISECONDS));

        // An empty event list sent to a stopped receiver must still end in a finished job.
        extras.putString("events", "[]");
        assertTrue(shadowOf(runJob(extras)).getIsJobFinished());
    }
}

/*
 * Plays a playlist written to a temporary file through MediaPlayer, with ShadowCorePlayerImpl in
 * place of the core player. A listener prints state changes with the position, duration, completed
 * seeks and errors, and ignores every other report. Each step moves the main looper's clock by a
 * set amount through play(millis), so the player's reports print in order.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import com.amazonaws.ivs.player.Cue;
import com.amazonaws.ivs.player.MediaPlayer;
import com.amazonaws.ivs.player.Player;
import com.amazonaws.ivs.player.PlayerException;
import com.amazonaws.ivs.player.Quality;
import com.amazonaws.ivs.player.ShadowCorePlayerImpl;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Player: loads a playlist it writes to a file, plays, seeks and pauses, printing what the player reports. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCorePlayerImpl.class)
public class PlayerExample {
    @Test
    public void play() throws IOException {
        // The file is deleted when the JVM exits.
        File file = File.createTempFile("example", ".m3u8");
        file.deleteOnExit();
        // Three segments of 6.0, 6.0 and 3.5 seconds, 15.5 s in all, and EXT-X-ENDLIST marks the
        // list as complete.
        Files.writeString(file.toPath(), "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,\nsegment0.ts\n"
                + "#EXTINF:6.0,\nsegment1.ts\n#EXTINF:3.5,\nsegment2.ts\n#EXT-X-ENDLIST\n");
        MediaPlayer player = new MediaPlayer.Builder(RuntimeEnvironment.getApplication()).build();
        player.addListener(new Player.Listener() {
            @Override public void onStateChanged(Player.State state) {
                System.out.println("State " + state + " at " + player.getPosition() + " ms");
            }
            @Override public void onDurationChanged(long duration) { System.out.println("Duration " + duration + " ms"); }
            @Override public void onSeekCompleted(long position) { System.out.println("Seeked to " + position + " ms"); }
            @Override public void onError(PlayerException exception) { System.out.println("Error " + exception.getMessage()); }
            @Override public void onCue(Cue cue) {}
            @Override public void onRebuffering() {}
            @Override public void onVideoSizeChanged(int width, int height) {}
            @Override public void onQualityChanged(Quality quality) {}
            @Override public void onMetadata(String type, ByteBuffer data) {}
            @Override public void onNetworkUnavailable() {}
        });
        System.out.println("Loading " + file);
        player.load(Uri.fromFile(file));
        // Idling for zero ms runs the tasks already due, so what the load reports is printed
        // before play is called.
        play(0);
        player.play();
        play(3000);
        System.out.println("Position " + player.getPosition() + " ms");
        // 12000 ms is where the third segment begins, 6.0 + 6.0 seconds in, so the two seconds of
        // play that follow stay inside that 3.5 s segment.
        player.seekTo(12000);
        play(2000);
        player.pause();
        // One second of clock passes while paused before the position is printed again.
        play(1000);
        System.out.println("Position " + player.getPosition() + " ms");
        player.release();
    }

    /** Lets the main looper, where the player reports, run for the given milliseconds of clock. */
    private static void play(long millis) {
        // idleFor moves the main looper's clock ahead by the given time and runs each task due
        // within it, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

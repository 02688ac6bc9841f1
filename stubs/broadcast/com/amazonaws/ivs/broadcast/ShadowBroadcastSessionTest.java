/*
 * Stand-in for the broadcast core's network test (recommendedVideoSettings in BroadcastSession and
 * the natives of BroadcastSessionTest, see BroadcastCore). Nothing is sent: the test reports on the
 * main thread CONNECTING, then TESTING with its progress each second of its duration, then SUCCESS
 * with recommendations derived from the session's video configuration (that configuration, then
 * half its size and bitrates where that size is valid); an ingest that start would refuse gives
 * ERROR with its exception. cancel() stops the reports.
 */
package com.amazonaws.ivs.broadcast;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(value = BroadcastSessionTest.class, isInAndroidSdk = false)
public class ShadowBroadcastSessionTest {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final BroadcastConfiguration.Video[] none = {};

    static BroadcastSessionTest start(BroadcastConfiguration configuration, BroadcastException error, double duration) {
        BroadcastSessionTest test = BroadcastCore.newObject(BroadcastSessionTest::new);
        report(test, 0, new BroadcastSessionTest.Result(0, BroadcastSessionTest.Status.CONNECTING, none, null));
        if (error != null) {
            report(test, 0, new BroadcastSessionTest.Result(0, BroadcastSessionTest.Status.ERROR, none, error));
            return test;
        }
        int steps = Math.max(2, (int) Math.ceil(duration));
        for (int step = 1; step < steps; step++) {
            report(test, duration * step / steps, new BroadcastSessionTest.Result((float) step / steps,
                    BroadcastSessionTest.Status.TESTING, none, null));
        }
        report(test, duration, new BroadcastSessionTest.Result(1, BroadcastSessionTest.Status.SUCCESS,
                recommendations(configuration.video), null));
        return test;
    }

    private static void report(BroadcastSessionTest test, double seconds, BroadcastSessionTest.Result result) {
        main.postDelayed(() -> test.onNewResult(result), test, (long) (seconds * 1000));
    }

    private static BroadcastConfiguration.Video[] recommendations(BroadcastConfiguration.Video video) {
        List<BroadcastConfiguration.Video> list = new ArrayList<>();
        list.add(new BroadcastConfiguration.Video(video));
        BroadcastConfiguration.Vec2 size = video.getSize();
        if (size.x / 2 >= 160 && size.y / 2 >= 160) {
            BroadcastConfiguration.Video half = new BroadcastConfiguration.Video(video);
            half.setSize(new BroadcastConfiguration.Vec2(size.x / 2, size.y / 2));
            half.setMinBitrate(Math.max(100000, video.getMinBitrate() / 2));
            half.setInitialBitrate(Math.max(100000, video.getInitialBitrate() / 2));
            half.setMaxBitrate(Math.max(100000, video.getMaxBitrate() / 2));
            list.add(half);
        }
        return list.toArray(none);
    }

    @Implementation
    protected void cancelImpl(long handle) {
        BroadcastSessionTest test = BroadcastCore.get(handle, BroadcastSessionTest.class);
        if (test != null) {
            main.removeCallbacksAndMessages(test);
            BroadcastCore.remove(handle);
        }
    }
}

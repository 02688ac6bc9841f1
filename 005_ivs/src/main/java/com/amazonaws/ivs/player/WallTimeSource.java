/*
 * A one-thread scheduler fires about every 15 ms, adds the elapsed wall-clock milliseconds times
 * the playback rate to a millisecond playhead, and reports it to the sync source in microseconds
 * until release shuts the scheduler down.
 */
package com.amazonaws.ivs.player;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Advances a playhead along with the system clock, scaled by the playback rate,
 * and reports it to a sync source.
 */
class WallTimeSource {
    static final long DEFAULT_DELAY_MS = 15;

    WallTimeSource(SyncSource syncSource, long startPlayheadUs) {
        this.syncSource = syncSource;
        // The playhead is kept in milliseconds, so 2,500,700 us becomes 2500 and the
        // sub-millisecond part is dropped.
        this.currentPlayhead = startPlayheadUs / 1000;

        scheduler.schedule(this::taskFired, DEFAULT_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    public void setPlaybackRate(float rate) {
        playbackRate = rate;
    }

    private void taskFired() {
        Date timeNow = new Date();
        long nextTime = last.getTime() + DEFAULT_DELAY_MS;
        // Targets 15 ms after the previous tick; if that moment has passed, waits a full 15 ms
        // instead of firing at once.
        long delay = nextTime - timeNow.getTime();
        if (delay < 0) {
            delay = DEFAULT_DELAY_MS;
        }
        long diff = timeNow.getTime() - last.getTime();

        last = timeNow;
        // At rate 1.1, 15 ms elapsed adds 16 because the cast truncates 16.5.
        currentPlayhead += (long) (diff * playbackRate);

        // The next tick is queued before notifying, so it is already scheduled even if the notify
        // call throws.
        scheduler.schedule(this::taskFired, delay, TimeUnit.MILLISECONDS);
        syncSource.notifyTargetTimeChanged(currentPlayhead * 1000);
    }

    public void release() {
        scheduler.shutdownNow();
    }

    private float playbackRate = 1.0f;
    private Date last = new Date();
    private long currentPlayhead;
    private final SyncSource syncSource;
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
}

/*
 * Keeps the latest target timestamp and a connected flag, and tells its observers about changes to
 * either. Each mutator is synchronized and calls the observers while holding the lock, so
 * callbacks see changes in the order they were made.
 */
package com.amazonaws.ivs.player;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * SyncSource holds a current timestamp value.
 * Once the timestamp value is changed the SyncSource notifies all registered observers.
 */
class SyncSource {

    public synchronized void notifyTargetTimeChanged(long timestampUs) {
        currentTimestamp.set(timestampUs);
        for (SyncObserver l : observers) {
            l.onTargetTimeChanged(this, timestampUs);
        }
    }

    public synchronized void addObserver(SyncObserver observer) {
        observers.add(observer);
        // An observer added while the source is connected is told at once, so it never has to poll
        // the current state.
        if (isConnected) {
            observer.onSyncSourceConnected(this);
        }
    }

    public synchronized void removeObserver(SyncObserver observer) {
        observers.remove(observer);
        // A removed observer gets a final disconnect callback if the source is connected, so it
        // can tear down the same way it would on a real disconnect.
        if (isConnected) {
            observer.onSyncSourceDisconnected(this);
        }
    }

    /**
     * Unlike removeObserver, this sends no disconnect callbacks.
     */
    public synchronized void clearObservers() {
        observers.clear();
    }

    public synchronized void setConnected(boolean newState) {
        // Setting the same state again does nothing, so observers never get two connects or two
        // disconnects in a row.
        if (isConnected == newState) {
            return;
        }
        isConnected = newState;
        if (isConnected) {
            for (SyncObserver l : observers) {
                l.onSyncSourceConnected(this);
            }
        } else {
            for (SyncObserver l : observers) {
                l.onSyncSourceDisconnected(this);
            }
        }
    }

    /**
     * Not synchronized, because the AtomicLong already makes this read consistent without the
     * lock.
     */
    long getCurrentTimestamp() {
        return currentTimestamp.get();
    }

    private final AtomicLong currentTimestamp = new AtomicLong(0);
    private boolean isConnected = false;
    private final LinkedList<SyncObserver> observers = new LinkedList<>();
}

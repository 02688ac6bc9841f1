/*
 * Callbacks that a SyncSource makes on connect, disconnect and timestamp changes.
 */
package com.amazonaws.ivs.player;

interface SyncObserver {
    void onSyncSourceConnected(SyncSource syncSource);
    void onTargetTimeChanged(SyncSource syncSource, long timestampUs);
    void onSyncSourceDisconnected(SyncSource syncSource);
}

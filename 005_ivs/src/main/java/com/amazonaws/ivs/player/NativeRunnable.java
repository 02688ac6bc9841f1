package com.amazonaws.ivs.player;

// Simple holder to call a native function from a Java thread
class NativeRunnable implements Runnable {
    private native void runNative(final long handle);

    long handle = 0;

    NativeRunnable(long instance) {
        handle = instance;
    }

    @Override
    synchronized public void run() {
        if (handle != 0) {
            runNative(handle);
        }
    }

    synchronized public void invalidate() {
        handle = 0;
    }
}

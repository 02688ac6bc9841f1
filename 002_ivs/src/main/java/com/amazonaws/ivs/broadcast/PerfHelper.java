/*
 * Snapshots the device model, used Java heap, allocated native heap and the latest battery level
 * and temperature. The battery values sit in static volatile fields that one process-wide receiver
 * updates, and each constructor copies them under the shared lock. Until a battery intent has been
 * seen, both read 0.
 */
package com.amazonaws.ivs.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;

class PerfHelper {
    final String device_model;
    final long memory_java;
    final long memory_native;
    final int battery_level;
    final float battery_temp;

    private static final Object lock = new Object();
    private static BatteryLevelReceiver batteryLevelReceiver = null;

    private static volatile int batteryLevel = 0;
    private static volatile float batteryTemp = 0;

    private static class BatteryLevelReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if(intent == null || !Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) { return; }
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            if(level >= 0 && scale > 0) {
                // Percent by integer math: level 37 of scale 50 gives 74. A negative level or a
                // non-positive scale leaves the previous value in place.
                PerfHelper.batteryLevel = level * 100 / scale;
            }
            int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            if(temp > 0) {
                // The extra is in tenths of a degree Celsius, so 253 becomes 25.3; zero or
                // negative readings are ignored.
                PerfHelper.batteryTemp = temp * 0.1f;
            }
        }
    };

    PerfHelper(Context context) {
        synchronized (lock) {
            this.device_model = Build.MODEL;

            Runtime r = Runtime.getRuntime();
            this.memory_java = r.totalMemory() - r.freeMemory();
            this.memory_native = Debug.getNativeHeapAllocatedSize();

            this.battery_level = batteryLevel;
            this.battery_temp = batteryTemp;
        }
    }

    private static void initBatteryReceiver(Context context) {
        synchronized (lock) {
            if(PerfHelper.batteryLevelReceiver == null) {
                PerfHelper.batteryLevelReceiver = new BatteryLevelReceiver();
                context = context.getApplicationContext();
                IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // The application context keeps the registration from depending on a shorter-lived
                // context. registerReceiver returns the current sticky battery intent, which is
                // fed straight to onReceive so the values are set without waiting for the next
                // broadcast; a null result is ignored by onReceive.
                Intent intent = context.registerReceiver(PerfHelper.batteryLevelReceiver, batteryLevelFilter);
                PerfHelper.batteryLevelReceiver.onReceive(context, intent);
            }
        }
    }
}

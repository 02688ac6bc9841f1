/*
 * Watches sensor orientation and reports the display rotation to a callback, in radians going
 * counter-clockwise. Sensor events only act as a trigger after a change of at least 45 degrees;
 * the value passed on always comes from the display and is sent only when it differs from the last
 * one sent.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import androidx.annotation.NonNull;

class OrientationManager {
    OrientationManager(@NonNull Context context, @NonNull final TypedLambda<Double> onRotation) {
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        orientationListener = new OrientationEventListener(context) {
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }

                // android : CW in degrees
                // flipped : CCW in radians
                final var orientationFlipped = ((Math.toRadians(-orientation) + 2 * Math.PI) % (2 * Math.PI));

                // Only notify after at least 45 degrees (PI/4 radians) of rotation
                final var delta = Math.abs(orientationFlipped - lastNotifiedOrientation);
                // Example: a sensor reading of 90 degrees gives (-π/2 + 2π) mod 2π = 3π/2; against
                // a last value of 0 the delta is 3π/2, well over π/4, so the display is queried.
                if (delta < Math.PI / 4) {
                    return;
                }

                // Take the orientation from the Display instead of the value from this listener
                final var displayRotation = getDisplayOrientation();
                if (displayRotation == lastNotifiedOrientation) {
                    return;
                }

                lastNotifiedOrientation = displayRotation;
                onRotation.op(displayRotation);
            }
        };

        // If the sensor cannot report orientation, the listener stays disabled, no callbacks
        // arrive and the stored value stays 0.
        if (orientationListener.canDetectOrientation()) {
            lastNotifiedOrientation = getDisplayOrientation();
            orientationListener.enable();
        }
    }

    double getCurrentOrientation() { return lastNotifiedOrientation; }

    void release() {
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
    }

    private double getDisplayOrientation() {
        final Display display = windowManager.getDefaultDisplay();
        final var rotation = display.getRotation();
        // Quarter turns 0 to 3 map to 0, π/2, π and 3π/2; the modulo keeps each result below 2π.
        return (rotation * Math.PI * 0.5) % (Math.PI * 2);
    }

    private OrientationEventListener orientationListener;
    // Orientations are given in radians, going counter-clockwise
    private volatile double lastNotifiedOrientation = 0;
    private final WindowManager windowManager;
}

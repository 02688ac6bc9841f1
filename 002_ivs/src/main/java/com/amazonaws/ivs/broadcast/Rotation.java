/*
 * Lists quarter-turn rotations, each storing its angle in rounded radians.
 */
package com.amazonaws.ivs.broadcast;

enum Rotation {
    ROTATION_O(0), ROTATION_90(1.5708), ROTATION_180(3.14159),
    ROTATION_270(4.71239);
    final double radians;

    Rotation(double radians) {
        this.radians = radians;
    }
}

/*
 * Two linear pieces: 2700-2800 gives 0-15% and 2800-3150 gives 15-100%; for example, 3000 gives 15
 * + 200 * 85 / 350 = 63.
 */
package com.zenromex.smart.profiles;

class LinearBatteryCurve extends BatteryCurve {
    @Override
    public int percentFor(int value) {

        final int HIGH_V = 3150;
        final int MID_V = 2800;
        final int LOW_V = 2700;

        if (value > HIGH_V) return 100;
        if (value > MID_V) return 15 + ((value - MID_V) * (100 - 15) / (HIGH_V - MID_V));
        if (value < LOW_V) return 0;
        return ((value - LOW_V) * 15 /( MID_V - LOW_V ));
    }
}

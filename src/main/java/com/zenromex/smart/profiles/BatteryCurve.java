/*
 * Maps a raw battery reading to a percentage; create picks a curve by family, sending any value
 * other than 0, 2 or 4 to the high-range curve.
 */
package com.zenromex.smart.profiles;

public abstract class BatteryCurve {
    public abstract int percentFor(int value);

    public static BatteryCurve create(int family, int typeGen) {
        if (family == 2) {
            return new MidRangeBatteryCurve();
        }
        if (family == 0) {
            return new LowRangeBatteryCurve(typeGen);
        }
        if (family == 4) {
            return new LinearBatteryCurve();
        }
        return new HighRangeBatteryCurve();
    }
}

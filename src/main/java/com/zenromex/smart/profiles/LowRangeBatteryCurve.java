/*
 * Converts a battery reading to a percentage by linear interpolation between breakpoints from 3300
 * mV (0%) to 4250 mV (100%), after rescaling the reading when mode is 0.
 */
package com.zenromex.smart.profiles;

class LowRangeBatteryCurve extends BatteryCurve {
    private static final int LOW_MV_3580 = 3580;
    private static final int LOW_MV_3500 = 3500;
    private static final int LOW_MV_3440 = 3440;
    private static final int LOW_MV_3390 = 3390;
    private static final int LOW_MV_3360 = 3360;
    private static final int LOW_MV_3300 = 3300;
    private static final int LOW_MV_4250 = 4250;
    private static final int LOW_MV_4110 = 4110;
    private static final int LOW_MV_4020 = 4020;
    private static final int LOW_MV_3930 = 3930;
    private static final int LOW_MV_3860 = 3860;
    private static final int LOW_MV_3750 = 3750;
    private static final int LOW_MV_3670 = 3670;

    /**
     * Set once at construction; BatteryCurve.create passes typeGen here, and the no-argument
     * constructor uses 0, which turns on the rescale.
     */
    private int mode;

    LowRangeBatteryCurve() {
        this.mode = 0;
    }

    LowRangeBatteryCurve(int mode) {
        this.mode = mode;
    }

    @Override
    public int percentFor(int value) {
        // mode 0 reports a scaled reading; bring it onto the millivolt table
        if (mode == 0) {
            // For example, a raw 1100 becomes 3550, which lands in the 3500-3580 segment: 20 + 50
            // * 10 / 80 = 26. Any nonzero mode uses the value unchanged.
            value = value * 3 + 250;
        }
        // Checks run in ascending order, each assuming the previous bound failed. Integer division
        // truncates within a segment, while every breakpoint maps to its exact percent, e.g. 3580
        // gives 30.
        if (value <= LOW_MV_3300) return 0;
        if (value <= LOW_MV_3360) return (value - LOW_MV_3300) * 5 / (LOW_MV_3360 - LOW_MV_3300);
        if (value <= LOW_MV_3390) return 5 + (value - LOW_MV_3360) * (10 - 5) / (LOW_MV_3390 - LOW_MV_3360);
        if (value <= LOW_MV_3440) return 10 + (value - LOW_MV_3390) * (15 - 10) / (LOW_MV_3440 - LOW_MV_3390);
        if (value <= LOW_MV_3500) return 15 + (value - LOW_MV_3440) * (20 - 15) / (LOW_MV_3500 - LOW_MV_3440);
        if (value <= LOW_MV_3580) return 20 + (value - LOW_MV_3500) * (30 - 20) / (LOW_MV_3580 - LOW_MV_3500);
        if (value <= LOW_MV_3670) return 30 + (value - LOW_MV_3580) * (40 - 30) / (LOW_MV_3670 - LOW_MV_3580);
        if (value <= LOW_MV_3750) return 40 + (value - LOW_MV_3670) * (50 - 40) / (LOW_MV_3750 - LOW_MV_3670);
        if (value <= LOW_MV_3860) return 50 + (value - LOW_MV_3750) * (60 - 50) / (LOW_MV_3860 - LOW_MV_3750);
        if (value <= LOW_MV_3930) return 60 + (value - LOW_MV_3860) * (70 - 60) / (LOW_MV_3930 - LOW_MV_3860);
        if (value <= LOW_MV_4020) return 70 + (value - LOW_MV_3930) * (80 - 70) / (LOW_MV_4020 - LOW_MV_3930);
        if (value <= LOW_MV_4110) return 80 + (value - LOW_MV_4020) * (90 - 80) / (LOW_MV_4110 - LOW_MV_4020);
        if (value <= LOW_MV_4250) return 90 + (value - LOW_MV_4110) * (100 - 90) / (LOW_MV_4250 - LOW_MV_4110);
        return 100;
    }
}

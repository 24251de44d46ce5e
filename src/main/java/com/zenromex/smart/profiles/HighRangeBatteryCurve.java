/*
 * Converts a millivolt reading to a battery percentage by linear interpolation between fixed
 * breakpoints, from 3600 mV for 0% up to 4150 mV for 100%.
 */
package com.zenromex.smart.profiles;

class HighRangeBatteryCurve extends BatteryCurve {
    /**
     * Breakpoints in millivolts; their declaration order does not matter, only the order of the
     * checks.
     */
    private static final int HIGH_MV_4097 = 4097;
    private static final int HIGH_MV_4047 = 4047;
    private static final int HIGH_MV_3996 = 3996;
    private static final int HIGH_MV_3946 = 3946;
    private static final int HIGH_MV_3895 = 3895;
    private static final int HIGH_MV_3845 = 3845;
    private static final int HIGH_MV_3794 = 3794;
    private static final int HIGH_MV_3744 = 3744;
    private static final int HIGH_MV_3720 = 3720;
    private static final int HIGH_MV_3690 = 3690;
    private static final int HIGH_MV_3670 = 3670;
    private static final int HIGH_MV_3600 = 3600;
    private static final int HIGH_MV_4150 = 4150;

    /**
     * Each test assumes the ones before it failed, so the checks must stay in ascending order. The
     * first four segments span 5% each and the rest 10%. Integer division truncates within a
     * segment, while each breakpoint maps to its exact percent. Example: 3820 falls in the
     * 3794-3845 segment, giving 30 + 26 * 10 / 51 = 30 + 5 = 35.
     */
    @Override
    public int percentFor(int value) {
        if (value <= HIGH_MV_3600) return 0;
        if (value <= HIGH_MV_3670) return ((value - HIGH_MV_3600) * 5 / (HIGH_MV_3670 - HIGH_MV_3600));
        if (value <= HIGH_MV_3690) return 5 + (value - HIGH_MV_3670) * (10 - 5) / (HIGH_MV_3690 - HIGH_MV_3670);
        if (value <= HIGH_MV_3720) return 10 + (value - HIGH_MV_3690) * (15 - 10) / (HIGH_MV_3720 - HIGH_MV_3690);
        if (value <= HIGH_MV_3744) return 15 + (value - HIGH_MV_3720) * (20 - 15) / (HIGH_MV_3744 - HIGH_MV_3720);
        if (value <= HIGH_MV_3794) return 20 + (value - HIGH_MV_3744) * (30 - 20) / (HIGH_MV_3794 - HIGH_MV_3744);
        if (value <= HIGH_MV_3845) return 30 + (value - HIGH_MV_3794) * (40 - 30) / (HIGH_MV_3845 - HIGH_MV_3794);
        if (value <= HIGH_MV_3895) return 40 + (value - HIGH_MV_3845) * (50 - 40) / (HIGH_MV_3895 - HIGH_MV_3845);
        if (value <= HIGH_MV_3946) return 50 + (value - HIGH_MV_3895) * (60 - 50) / (HIGH_MV_3946 - HIGH_MV_3895);
        if (value <= HIGH_MV_3996) return 60 + (value - HIGH_MV_3946) * (70 - 60) / (HIGH_MV_3996 - HIGH_MV_3946);
        if (value <= HIGH_MV_4047) return 70 + (value - HIGH_MV_3996) * (80 - 70) / (HIGH_MV_4047 - HIGH_MV_3996);
        if (value <= HIGH_MV_4097) return 80 + (value - HIGH_MV_4047) * (90 - 80) / (HIGH_MV_4097 - HIGH_MV_4047);
        if (value <= HIGH_MV_4150) return 90 + (value - HIGH_MV_4097) * (100 - 90) / (HIGH_MV_4150 - HIGH_MV_4097);
        return 100;
    }
}

/*
 * Converts a millivolt reading to a battery percentage by linear interpolation between
 * breakpoints, 3420 mV for 0% and 4140 mV for 100%, with 5% steps up to 20% and 10% steps above.
 */
package com.zenromex.smart.profiles;

class MidRangeBatteryCurve extends BatteryCurve {
    /**
     * Breakpoints are declared out of order; only the ascending order of the checks in percentFor
     * matters.
     */
    private static final int MID_MV_3995 = 3995;
    private static final int MID_MV_3898 = 3898;
    private static final int MID_MV_3813 = 3813;
    private static final int MID_MV_3746 = 3746;
    private static final int MID_MV_3711 = 3711;
    private static final int MID_MV_3638 = 3638;
    private static final int MID_MV_3585 = 3585;
    private static final int MID_MV_3543 = 3543;
    private static final int MID_MV_3522 = 3522;
    private static final int MID_MV_3495 = 3495;
    private static final int MID_MV_3420 = 3420;
    private static final int MID_MV_4140 = 4140;
    private static final int MID_MV_3462 = 3462;

    /**
     * Each test relies on the previous ones having failed, and integer division truncates: 3700
     * falls between 3638 and 3711 and gives 40 + 62 * 10 / 73 = 48. Readings at or below 3420 give
     * 0, and readings above 4140 give 100.
     */
    @Override
    public int percentFor(int value) {
        if (value <= MID_MV_3420) return 0;
        if (value <= MID_MV_3462) return (value - MID_MV_3420) * 5 / (MID_MV_3462 - MID_MV_3420);
        if (value <= MID_MV_3495) return 5 + (value - MID_MV_3462) * (10 - 5) / (MID_MV_3495 - MID_MV_3462);
        if (value <= MID_MV_3522) return 10 + (value - MID_MV_3495) * (15 - 10) / (MID_MV_3522 - MID_MV_3495);
        if (value <= MID_MV_3543) return 15 + (value - MID_MV_3522) * (20 - 15) / (MID_MV_3543 - MID_MV_3522);
        if (value <= MID_MV_3585) return 20 + (value - MID_MV_3543) * (30 - 20) / (MID_MV_3585 - MID_MV_3543);
        if (value <= MID_MV_3638) return 30 + (value - MID_MV_3585) * (40 - 30) / (MID_MV_3638 - MID_MV_3585);
        if (value <= MID_MV_3711) return 40 + (value - MID_MV_3638) * (50 - 40) / (MID_MV_3711 - MID_MV_3638);
        if (value <= MID_MV_3746) return 50 + (value - MID_MV_3711) * (60 - 50) / (MID_MV_3746 - MID_MV_3711);
        if (value <= MID_MV_3813) return 60 + (value - MID_MV_3746) * (70 - 60) / (MID_MV_3813 - MID_MV_3746);
        if (value <= MID_MV_3898) return 70 + (value - MID_MV_3813) * (80 - 70) / (MID_MV_3898 - MID_MV_3813);
        if (value <= MID_MV_3995) return 80 + (value - MID_MV_3898) * (90 - 80) / (MID_MV_3995 - MID_MV_3898);
        if (value <= MID_MV_4140) return 90 + (value - MID_MV_3995) * (100 - 90) / (MID_MV_4140 - MID_MV_3995);
        return 100;
    }
}

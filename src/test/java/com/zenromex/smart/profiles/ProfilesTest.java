/*
 * Checks that BatteryCurve.create builds a different voltage-to-percent curve for each family. It
 * tests sample readings and also each curve's two ends.
 */
package com.zenromex.smart.profiles;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    @Test
    public void eachFamilyReadsItsOwnCurve() {
        assertEquals(32, BatteryCurve.create(2, 2).percentFor(3600));
        assertEquals(26, BatteryCurve.create(0, 0).percentFor(1100)); // mode 0 reports a scaled reading
        assertEquals(26, BatteryCurve.create(0, 3).percentFor(3550));
        assertEquals(57, BatteryCurve.create(4, 2).percentFor(2975));
        assertEquals(7, BatteryCurve.create(4, 2).percentFor(2750));
        assertEquals(35, BatteryCurve.create(3, 2).percentFor(3820));

        // Each row holds a family, the reading that gives 0 %, and the reading that gives 100 %.
        // The curves are built with 3 as the second argument.
        int[][] ends = {{2, 3420, 4141}, {0, 3300, 4251}, {4, 2699, 3151}, {3, 3600, 4151}};
        for (int[] e : ends) {
            BatteryCurve curve = BatteryCurve.create(e[0], 3);
            assertEquals(0, curve.percentFor(e[1]));
            assertEquals(100, curve.percentFor(e[2]));
        }
    }
}

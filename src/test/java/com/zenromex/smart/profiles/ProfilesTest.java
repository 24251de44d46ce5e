package com.zenromex.smart.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenromex.smart.operation.exceptions.BatteryLowException;
import com.zenromex.smart.operation.exceptions.DeviceFrozenException;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.operation.exceptions.KeyInvalidException;
import com.zenromex.smart.operation.exceptions.MotorTimeoutException;
import com.zenromex.smart.operation.exceptions.OperationException;
import com.zenromex.smart.operation.exceptions.OverloadException;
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

        int[][] ends = {{2, 3420, 4141}, {0, 3300, 4251}, {4, 2699, 3151}, {3, 3600, 4151}};
        for (int[] e : ends) {
            BatteryCurve curve = BatteryCurve.create(e[0], 3);
            assertEquals(0, curve.percentFor(e[1]));
            assertEquals(100, curve.percentFor(e[2]));
        }
    }

    /** Only group 0 with code 0 reads the status table; the same byte can mean another error. */
    @Test
    public void responseCodesBecomeExceptions() {
        ResponseFactory status = ResponseFactory.create(0, 0);
        ResponseFactory data = ResponseFactory.create(2, 0);
        assertError(KeyInvalidException.class, 12, status.responseFor((byte) 0x29));
        assertError(MotorTimeoutException.class, 10, data.responseFor((byte) 0x29));
        assertError(BatteryLowException.class, 6, status.responseFor((byte) 0x0D));
        assertError(InternalException.class, -1, data.responseFor((byte) 0x0D));
        assertError(OverloadException.class, 11, status.responseFor((byte) 0xFE));
        assertError(DeviceFrozenException.class, 23, ResponseFactory.create(0, 3).responseFor((byte) 0x81));
        assertTrue(status.responseFor((byte) 0x13).getMessage().endsWith("13"));
    }

    private static void assertError(Class<?> type, int code, OperationException e) {
        assertEquals(type, e.getClass());
        assertEquals(code, e.getCode());
    }
}

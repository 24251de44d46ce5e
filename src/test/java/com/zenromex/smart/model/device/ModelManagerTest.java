/*
 * Checks that ModelManager decodes a two-byte advertisement, {control byte, device flag}, into the
 * device type, mode and connect mode expected for each flag, and that it rejects some flags and a
 * record too short to hold one. Each valid case goes through assertDecoded, which runs all four
 * decoders on the same flag.
 */
package com.zenromex.smart.model.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenromex.smart.model.ConnectMode;
import com.zenromex.smart.model.device.ModelManager.DeviceType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelManagerTest {
    @Test
    public void advertisementFlagGivesTypeModeAndConnectMode() {
        assertDecoded(0x4F, DeviceType.DEVICE_TYPE_SMART_DOORMAN, 0, ConnectMode.MODE_BLUETOOTH);
        assertDecoded(0x5E, DeviceType.DEVICE_TYPE_SMART_DOORMAN_MINI, 2, ConnectMode.MODE_WIFI);
        assertDecoded(0x6C, DeviceType.DEVICE_TYPE_MOLOCK, 2, ConnectMode.MODE_BLUETOOTH);
        assertDecoded(0x90, DeviceType.DEVICE_TYPE_MOKEY, 2, ConnectMode.MODE_BLUETOOTH);
        assertDecoded(0x85, DeviceType.DEVICE_TYPE_N1, 3, ConnectMode.MODE_WIFI);
        assertDecoded(0x02, DeviceType.DEVICE_TYPE_G2, 3, ConnectMode.MODE_BLUETOOTH);

        // These use the same 0x01 control byte as the valid cases above, so only the flag makes
        // them fail.
        assertFalse(ModelManager.isValidAdvertisement(new byte[]{0x01, (byte) 0x8A}));
        assertFalse(ModelManager.isValidAdvertisement(new byte[]{0x01, 0x7A}));
        // 0x4F passes above as a second byte, so this one-byte array fails on its length alone.
        assertFalse(ModelManager.isValidAdvertisement(new byte[]{0x4F}));
    }

    /** The service data is {control byte, device flag}; the flag alone decides. */
    private static void assertDecoded(int flag, int type, int mode, ConnectMode connectMode) {
        byte f = (byte) flag;
        assertTrue(ModelManager.isValidAdvertisement(new byte[]{0x01, f}));
        assertEquals(type, ModelManager.getDeviceTypeOf(f));
        assertEquals(mode, ModelManager.getDeviceModeOf(f));
        assertEquals(connectMode, ModelManager.toConnectMode(f));
    }
}

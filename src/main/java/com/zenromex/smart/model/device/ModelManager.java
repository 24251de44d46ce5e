/*
 * Maps the one-byte device code taken from an advertisement to a connection mode, a device type
 * and a handshake mode, and decides whether a 2-byte advertisement payload is accepted at all.
 * Device calls isValidAdvertisement first and, only when it passes, getDeviceTypeOf and
 * getDeviceModeOf on the same byte. toConnectMode and isKnownDeviceCode are separate lookups over
 * the same DeviceCode constants. Every method is static and no state is held.
 */
package com.zenromex.smart.model.device;

import androidx.annotation.Keep;

import com.zenromex.smart.model.ConnectMode;

public class ModelManager {

    /**
     * Type numbers returned by getDeviceTypeOf; Device compares its deviceType with them.
     */
    @Keep
    public class DeviceType {

        public static final int DEVICE_TYPE_U2 = -1;
        public static final int DEVICE_TYPE_SMART_DOORMAN = 0;
        public static final int DEVICE_TYPE_SMART_DOORMAN_MINI = 2;
        public static final int DEVICE_TYPE_MOLOCK = 3;
        public static final int DEVICE_TYPE_MOKEY = 4;
        public static final int DEVICE_TYPE_GATEWAY_Z = 5;
        public static final int DEVICE_TYPE_IRC = 6;
        public static final int DEVICE_TYPE_N1 = 7;
        public static final int DEVICE_TYPE_SW = 8;
        public static final int DEVICE_TYPE_N2 = 9;
        public static final int DEVICE_TYPE_G2 = 10;

    }

    public class StatusCodes {
        public static final int STATUS_1 = 0x01;
        public static final int STATUS_2 = 0x02;
    }

    /**
     * Device codes as signed bytes; the NEG_ names follow the signed value, e.g. (byte) 0x90 is
     * -112.
     */
    public class DeviceCode {
        public static final byte CODE_90 = 0x5a;
        public static final byte CODE_89 = 0x59;
        public static final byte CODE_91 = 0x5b;
        public static final byte CODE_92 = 0x5c;
        public static final byte CODE_93 = 0x5d;
        public static final byte CODE_94 = 0x5e;
        public static final byte CODE_95 = 0x5f;
        public static final byte CODE_80 = 0x50;
        public static final byte CODE_108 = 0x6c;
        public static final byte CODE_109 = 0x6d;
        public static final byte CODE_79 = 0x4f; // Door man code
        public static final byte CODE_78 = 0x4e;
        public static final byte CODE_NEG_112 = (byte) 0x90;
        public static final byte CODE_NEG_113 = (byte) 0x8f;
        public static final byte CODE_NEG_128 = (byte) 0x80;
        public static final byte CODE_NEG_123 = (byte) 0x85;
        public static final byte CODE_NEG_122 = (byte) 0x86;
        public static final byte CODE_NEG_121 = (byte) 0x87;
        public static final byte CODE_NEG_120 = (byte) 0x88;
        public static final byte CODE_NEG_119 = (byte) 0x89;
        public static final byte CODE_NEG_118 = (byte) 0x8a;

        public static final byte CODE_2 = 0x02;
        public static final byte CODE_6 = 0x6;


        public static final byte CODE_125 = (byte) 0x7d;

        public static final byte CODE_126 = (byte) 0x7e;

    }

    /**
     * Takes an int, so a code must arrive as a sign-extended byte: (byte) 0x87 matches as -121,
     * while the unsigned 135 falls to the default. Any unlisted code gives MODE_BLUETOOTH.
     */
    public static ConnectMode toConnectMode(int deviceCode) {
        switch (deviceCode) {
            case DeviceCode.CODE_90:
            case DeviceCode.CODE_89:
                return ConnectMode.MODE_BLUETOOTH;
            case DeviceCode.CODE_91:
            case DeviceCode.CODE_92:
            case DeviceCode.CODE_93:
                return ConnectMode.MODE_NB;
            case DeviceCode.CODE_94:
            case DeviceCode.CODE_NEG_121:
            case DeviceCode.CODE_NEG_123:
            case DeviceCode.CODE_NEG_122:
            case DeviceCode.CODE_NEG_119:
            case DeviceCode.CODE_109:
                return ConnectMode.MODE_WIFI;
            case DeviceCode.CODE_95:
            case DeviceCode.CODE_80:
                return ConnectMode.MODE_ZIGBEE;
            default:
                return ConnectMode.MODE_BLUETOOTH;
        }
    }

    /**
     * True for exactly five codes; every negative code is unknown here.
     */
    public static boolean isKnownDeviceCode(int deviceCode) {
        switch (deviceCode) {
            case DeviceCode.CODE_90:
            case DeviceCode.CODE_89:
            case DeviceCode.CODE_108:
            case DeviceCode.CODE_79:
            case DeviceCode.CODE_78:
                return true;
        }
        return false;
    }

    public static int getDeviceTypeOf(byte deviceCode) {
        // Checked first because 0x90 has high nibble 9 and appears in neither switch below.
        if (deviceCode == DeviceCode.CODE_NEG_112) {
            return DeviceType.DEVICE_TYPE_MOKEY;
        }

        // Masking with 0x0F removes sign extension: (byte) 0x85 >> 4 is -8, and masking turns it
        // into 8, so negative codes never reach cases 4 to 6.
        int highNibble = (deviceCode >> 4) & 0x0F;

        switch (highNibble) {
            case 4:
                return DeviceType.DEVICE_TYPE_SMART_DOORMAN;
            case 5:
                return DeviceType.DEVICE_TYPE_SMART_DOORMAN_MINI;
            case 6:
                return DeviceType.DEVICE_TYPE_MOLOCK;
        }

        // Codes outside these lists, for example 0x7d with high nibble 7, end as
        // DEVICE_TYPE_SMART_DOORMAN_MINI.
        switch (deviceCode) {
            case DeviceCode.CODE_2:
            case DeviceCode.CODE_6:
                return DeviceType.DEVICE_TYPE_G2;

            case DeviceCode.CODE_NEG_123:
            case DeviceCode.CODE_NEG_122:
            case DeviceCode.CODE_NEG_121:
            case DeviceCode.CODE_NEG_119:
                return DeviceType.DEVICE_TYPE_N1;

            case DeviceCode.CODE_NEG_118:
                return DeviceType.DEVICE_TYPE_U2;
        }
        return DeviceType.DEVICE_TYPE_SMART_DOORMAN_MINI;
    }

    /**
     * Mode 0 comes only from CODE_79; codes not listed fall to mode 3, like the explicit mode-3
     * group, e.g. 0x02 gives 3.
     */
    public static int getDeviceModeOf(byte deviceCode) {
        switch (deviceCode) {
            case DeviceCode.CODE_79:
                return 0;

            case DeviceCode.CODE_90:
            case DeviceCode.CODE_89:
            case DeviceCode.CODE_91:
            case DeviceCode.CODE_92:
            case DeviceCode.CODE_93:
            case DeviceCode.CODE_95:
            case DeviceCode.CODE_94:
            case DeviceCode.CODE_NEG_112:
            case DeviceCode.CODE_80:
            case DeviceCode.CODE_78:
            case DeviceCode.CODE_108:
                return 2;

            case DeviceCode.CODE_NEG_113:
            case DeviceCode.CODE_NEG_123:
            case DeviceCode.CODE_NEG_122:
            case DeviceCode.CODE_NEG_121:
            case DeviceCode.CODE_NEG_120:
            case DeviceCode.CODE_NEG_128:
            case DeviceCode.CODE_NEG_118:
            case DeviceCode.CODE_NEG_119:
                return 3;

        }
        return 3;
    }

    static boolean isValidAdvertisement(byte[] input) {
        // Anything but exactly two bytes, including null, is rejected.
        if (input == null || input.length != 2) {
            return false;
        }

        byte deviceCode = input[1];

        // Negative codes are accepted only from this fixed set of five.
        if (deviceCode < 0) {
            switch (deviceCode) {
                case (byte) 0x89:
                case (byte) 0x90:
                case (byte) 0x86:
                case (byte) 0x87:
                case (byte) 0x85:
                    return true;

                default:
                    return false;
            }
        }

        // For non-negative codes the high nibble is 0 to 7, and 0, 4, 5 and 6 pass; e.g. 0x4f
        // gives 4 and passes, while 0x7d gives 7 and is rejected.
        int highNibble = (deviceCode >> 4) & 0xff;

        switch (highNibble) {
            case 4: // door man
            case 5: // door man mini
            case 6: // molock
            case 8:
            case 0:
                return true;
        }

        return deviceCode == DeviceCode.CODE_NEG_112;
    }

}

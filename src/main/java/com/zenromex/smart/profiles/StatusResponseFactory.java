/*
 * Translates a result byte from the status group into an OperationException subclass by matching
 * literal byte values rather than the RESPONSE_* constants; bytes without a case become an
 * InternalException carrying the byte.
 */
package com.zenromex.smart.profiles;

import com.zenromex.smart.operation.exceptions.BatteryLowException;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.operation.exceptions.KeyInvalidException;
import com.zenromex.smart.operation.exceptions.MotorTimeoutException;
import com.zenromex.smart.operation.exceptions.OperationException;
import com.zenromex.smart.operation.exceptions.OverloadException;

class StatusResponseFactory extends ResponseFactory {
    /**
     * Names give each byte's signed decimal value, e.g. 0xFE is RESPONSE_NEG2 and 0xFA is
     * RESPONSE_NEG6.
     */
    public static final byte RESPONSE_12 = 0x0C;
    public static final byte RESPONSE_13 = 0x0D;
    public static final byte RESPONSE_16 = 0x10;
    public static final byte RESPONSE_17 = 0x11;
    public static final byte RESPONSE_18 = 0x12;
    public static final byte RESPONSE_19 = 0x13;
    public static final byte RESPONSE_32 = 0x20;
    public static final byte RESPONSE_33 = 0x21;
    public static final byte RESPONSE_34 = 0x22;
    public static final byte RESPONSE_35 = 0x23;
    public static final byte RESPONSE_36 = 0x24;
    public static final byte RESPONSE_37 = 0x25;
    public static final byte RESPONSE_38 = 0x26;
    public static final byte RESPONSE_39 = 0x27;
    public static final byte RESPONSE_40 = 0x28;
    public static final byte RESPONSE_41 = 0x29;
    public static final byte RESPONSE_42 = 0x2A;
    public static final byte RESPONSE_48 = 0x30;
    public static final byte RESPONSE_49 = 0x31;
    public static final byte RESPONSE_NEG1 = -0x1;
    public static final byte RESPONSE_80 = 0x50;
    public static final byte RESPONSE_NEG2 = (byte) 0xFE;
    public static final byte RESPONSE_NEG6 = (byte) 0xFA;
    public static final byte RESPONSE_NEG5 = (byte) 0xFB;
    public static final byte RESPONSE_NEG4 = (byte) 0xFC;

    @Override
    public OperationException responseFor(byte value) {
        // Seven bytes mean KeyInvalidException: 0x23 to 0x26, 0x28, 0x29 and 0xFF; 0x27 has no
        // case and becomes an InternalException.
        switch (value) {
            case 0x0C:
                return new MotorTimeoutException();
            case 0x0D:
                return new BatteryLowException();
            case 0x28:
            case 0x29:
            case 0x23:
            case 0x24:
            case 0x25:
            case 0x26:
            // The (byte) cast is required because the int literal 255 is outside byte range and
            // would not compile as a case; it matches -1, the value of RESPONSE_NEG1.
            case (byte) 0xFF:
                return new KeyInvalidException();
            case (byte) 0xFE:
                return new OverloadException();
            default:
                // Bytes with no case, such as 0x10 or 0x50, land here.
                return new InternalException(new byte[]{value});
        }
    }
}

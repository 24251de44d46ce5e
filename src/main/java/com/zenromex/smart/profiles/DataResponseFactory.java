/*
 * Translates a device result byte into the OperationException subclass that describes it, for
 * responses outside the status group (see ResponseFactory.create). The byte is matched against the
 * CODE_* constants in a switch, and each call returns a fresh exception. Any byte without a case,
 * including many of the declared constants, becomes an InternalException carrying that byte.
 */
package com.zenromex.smart.profiles;

import com.zenromex.smart.operation.exceptions.BatteryLowException;
import com.zenromex.smart.operation.exceptions.DeviceFrozenException;
import com.zenromex.smart.operation.exceptions.DeviceNotInstalledException;
import com.zenromex.smart.operation.exceptions.DeviceReadyToLockException;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.operation.exceptions.InvalidNowException;
import com.zenromex.smart.operation.exceptions.KeyDisableException;
import com.zenromex.smart.operation.exceptions.KeyInvalidException;
import com.zenromex.smart.operation.exceptions.MotorBusyException;
import com.zenromex.smart.operation.exceptions.MotorTimeoutException;
import com.zenromex.smart.operation.exceptions.OperationException;
import com.zenromex.smart.operation.exceptions.OperationTimeoutException;
import com.zenromex.smart.operation.exceptions.OverloadException;
import com.zenromex.smart.operation.exceptions.ResetDisallowedException;
import com.zenromex.smart.operation.exceptions.TimeExpiredException;
import com.zenromex.smart.operation.exceptions.TimeNotSyncException;

class DataResponseFactory extends ResponseFactory {
    /**
     * Names give the signed value Java sees for each byte, e.g. 0x80 is -128 and 0x7F is 127, so
     * the switch matches raw signed bytes with no masking.
     */
    public static final byte CODE_NEG128 = (byte) 0x80;
    public static final byte CODE_NEG127 = (byte) 0x81;
    public static final byte CODE_NEG126 = (byte) 0x82;
    public static final byte CODE_NEG125 = (byte) 0x83;
    public static final byte CODE_NEG124 = (byte) 0x84;
    public static final byte CODE_NEG123 = (byte) 0x85;
    public static final byte CODE_NEG122 = (byte) 0x86;
    public static final byte CODE_NEG121 = (byte) 0x87;
    public static final byte CODE_NEG120 = (byte) 0x88;
    public static final byte CODE_NEG119 = (byte) 0x89;
    /**
     * The NEG group skips from 0x89 to 0x90, so the names jump from -119 to -112.
     */
    public static final byte CODE_NEG112 = (byte) 0x90;
    public static final byte CODE_NEG111 = (byte) 0x91;
    public static final byte CODE_NEG110 = (byte) 0x92;
    public static final byte CODE_NEG109 = (byte) 0x93;
    /**
     * The positive group counts down from 0x7F; of these, only 0x7B, 0x78, 0x77 and 0x76 have
     * cases.
     */
    public static final byte CODE_127 = (byte) 0x7F;
    public static final byte CODE_126 = (byte) 0x7E;
    public static final byte CODE_125 = (byte) 0x7D;
    public static final byte CODE_124 = (byte) 0x7C;
    /**
     * CODE_123_ALT and CODE_123 share 0x7B; only one of them may label a case in the same switch,
     * since duplicate case labels do not compile.
     */
    public static final byte CODE_123_ALT = (byte) 0x7B;
    public static final byte CODE_123 = (byte) 0x7B;
    public static final byte CODE_122 = (byte) 0x7A;
    public static final byte CODE_121 = (byte) 0x79;
    public static final byte CODE_120 = (byte) 0x78;
    public static final byte CODE_119 = (byte) 0x77;
    public static final byte CODE_118 = (byte) 0x76;
    /**
     * Of 0x30 through 0x3E, only 0x3C, 0x3B, 0x39, 0x38 and 0x37 have cases; the rest fall to the
     * default.
     */
    public static final byte CODE_62 = (byte) 0x3E;
    public static final byte CODE_61 = (byte) 0x3D;
    public static final byte CODE_60 = (byte) 0x3C;
    public static final byte CODE_59 = (byte) 0x3B;
    public static final byte CODE_58 = (byte) 0x3A;
    public static final byte CODE_57 = (byte) 0x39;
    public static final byte CODE_56 = (byte) 0x38;
    public static final byte CODE_55 = (byte) 0x37;
    public static final byte CODE_54 = (byte) 0x36;
    public static final byte CODE_53 = (byte) 0x35;
    public static final byte CODE_52 = (byte) 0x34;
    public static final byte CODE_51 = (byte) 0x33;
    public static final byte CODE_50 = (byte) 0x32;
    public static final byte CODE_49 = (byte) 0x31;
    public static final byte CODE_48 = (byte) 0x30;
    /**
     * Of 0x20 through 0x2A, cases exist for 0x21, 0x22, 0x26, 0x27 and 0x29.
     */
    public static final byte CODE_42 = (byte) 0x2A;
    public static final byte CODE_41 = (byte) 0x29;
    public static final byte CODE_40 = (byte) 0x28;
    public static final byte CODE_39 = (byte) 0x27;
    public static final byte CODE_38 = (byte) 0x26;
    public static final byte CODE_37 = (byte) 0x25;
    public static final byte CODE_36 = (byte) 0x24;
    public static final byte CODE_35 = (byte) 0x23;
    public static final byte CODE_34 = (byte) 0x22;
    public static final byte CODE_33 = (byte) 0x21;
    public static final byte CODE_32 = (byte) 0x20;
    /**
     * Of these five, all but 0x1E have cases.
     */
    public static final byte CODE_10 = (byte) 0x0A;
    public static final byte CODE_7 = (byte) 0x07;
    public static final byte CODE_6 = (byte) 0x06;
    public static final byte CODE_31 = (byte) 0x1F;
    public static final byte CODE_30 = (byte) 0x1E;

    @Override
    public OperationException responseFor(byte value) {
        // The constants are compile-time byte values, so they can serve as case labels compared
        // against value directly; for example, a byte of 0x81 returns DeviceFrozenException.
        switch (value) {
            case CODE_NEG127:
                return new DeviceFrozenException();
            // Six distinct codes all mean KeyInvalidException; adding a code here changes how that
            // result is reported.
            case CODE_60:
            case CODE_59:
            case CODE_57:
            case CODE_55:
            case CODE_34:
            case CODE_33:
                return new KeyInvalidException();
            case CODE_38:
                return new BatteryLowException();
            case CODE_41:
                return new MotorTimeoutException();
            case CODE_123:
                return new ResetDisallowedException();
            // Two codes, 0x38 and 0x0A, both map to KeyDisableException.
            case CODE_56:
            case CODE_10:
                return new KeyDisableException();
            case CODE_7:
                return new DeviceReadyToLockException();
            case CODE_31:
                return new DeviceNotInstalledException();
            case CODE_118:
                return new InvalidNowException();
            case CODE_120:
                return new TimeNotSyncException();
            case CODE_NEG111:
                return new OperationTimeoutException();
            case CODE_39:
                return new OverloadException();
            case CODE_6:
                return new MotorBusyException();
            case CODE_119:
                return new TimeExpiredException();
            // Unlisted bytes, for example 0x80 or 0x3E, end here as a generic error holding the
            // byte they arrived with.
            default:
                return new InternalException(new byte[]{value});
        }
    }
}

/*
 * Holds protocol constants and bridges to a native library for UUID lookup, checksums and one-time
 * passwords. The settings and lock-state values are single-bit masks (LockStateObserver tests the
 * LOCK_STATE_* bits). getUUID turns a service number and profile type into a UUID through the
 * native getUUIDString. The static initializer loads the library on first class initialization, so
 * every native method depends on it.
 */
package com.zenromex.smart.profiles;

import androidx.annotation.Keep;

import com.zenromex.smart.model.DeviceInfo;
import app.util.ByteUtils;

import java.util.UUID;

@SuppressWarnings("JniMissingFunction")
@Keep
public class Profile {
    public static final int SETTING_SOUND_ENABLE = 0x01;
    public static final int SETTING_UNCLOSE_DETECT = 0x200;
    public static final int SETTING_BEHAVIOR_DETECT = 0x400;
    public static final int SETTING_HOLD_OPEN = 0x20;

    /**
     * The cast is needed because 0x8000 does not fit a short literal; the stored value is -32768.
     */
    public static final short LOCK_STATE_ANTI_LOSE = (short) 0x8000;
    public static final short LOCK_STATE_POWER_SAVE = 64;
    public static final short LOCK_STATE_CLUTCH_OPEN = 512;

    public static final short LOCK_STATE_ANTI_LOCK = 1024;
    public static final short LOCK_STATE_ANTI_LOCK_FUNCTION = 4096;

    public static final short LOCK_STATE_MONITOR = 8192;
    public static final short LOCK_STATE_DEADBOLT_LATCH = 16384;

    public static final short LOCK_STATE_HOLD_OPEN = 256;
    public static final short LOCK_STATE_HOLD_OPEN_FUNCTION = 2048;

    /**
     * Ten finger bits: left hand 1-5 use 0x1-0x10 and right hand 1-5 use 0x20-0x200, so the two
     * hands never share a bit.
     */
    public static final short FINGER_LEFT_5 = 0x10;
    public static final short FINGER_LEFT_4 = 0x8;
    public static final short FINGER_LEFT_3 = 0x4;
    public static final short FINGER_LEFT_2 = 0x2;
    public static final short FINGER_LEFT_1 = 0x1;

    public static final short FINGER_RIGHT_1 = 0x20;
    public static final short FINGER_RIGHT_2 = 0x40;
    public static final short FINGER_RIGHT_3 = 0x80;
    public static final short FINGER_RIGHT_4 = 0x100;
    public static final short FINGER_RIGHT_5 = 0x200;

    public static final int SETTING_ANTI_LOCK = 0x40;
    public static final int SETTING_DEVICE_DISABLE = 0x800;
    public static final int SETTING_DISABLE_CHANGE_PWD = 0x100;
    public static final int SETTING_DISABLE_RESET = 0x1000;
    public static final int SETTING_REMOTE_DOORBELL = 0x4000;
    public static final int SETTING_DISABLE_CHANGE_PWD_REMOTE = 0x2000;
    public static final int SETTING_EVENT_SOUND = 0x8000;
    public static final int SETTING_DOOR_BELL = 0x0010;
    public static final int SETTING_ANTI_LOST = 0x80000;
    public static final int SETTING_FINGERPRINT_DELAY = 0x40000;
    public static final int SETTING_LINK_BROADCAST = 0x20000;
    public static final int SETTING_NEED_KEY_TO_LOCK = 0x10000;

    static {
        // If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("uuid-service");
    }

    /**
     * This method's name must be this one
     */
    public static native byte checksum(char challenge);

    public static native byte[] checksumNew(short deviceFlag, byte[] data);

    public static native byte[] checksumNew2(byte[] data);

    /**
     * Builds a 22-byte command from four fixed header bytes, the first 16 key bytes at offsets
     * 4-19 and two zero bytes, and returns it as hex. A key shorter than 16 bytes makes arraycopy
     * throw IndexOutOfBoundsException.
     */
    public static String getRemoteUnlockCommand(DeviceInfo deviceInfo) {
        byte[] cmd = new byte[22];
        cmd[0] = 0x02;
        cmd[1] = 0x12;
        cmd[2] = 0x01;
        cmd[3] = 0x0A;
        System.arraycopy(deviceInfo.getKey(), 0, cmd, 4, 16);
        cmd[20] = 0;
        cmd[21] = 0;
        return ByteUtils.bytesToHexString(cmd);
    }

    private static native String getUUIDString(int service, int type);

    /**
     * Shortcut for profile type 0; UUID.fromString throws IllegalArgumentException if the native
     * string is not a valid UUID.
     */
    public static UUID getUUID(int service) {
        return UUID.fromString(getUUIDString(service, 0));
    }

    public static UUID getUUID(int service, int type) {
        return UUID.fromString(Profile.getUUIDString(service, type));
    }

    public static native byte[] generateNewOneTimePwd(byte[] serial, byte[] rs, byte[] pwd);
}

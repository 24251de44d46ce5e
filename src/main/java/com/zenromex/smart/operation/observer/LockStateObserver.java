/*
 * Decodes a two-byte lock status bitmask into a series of onValue codes, one per feature group,
 * using the LOCK_STATE_* bits from Profile. Notifications are accepted only when they pair the
 * service-16 write and service-26 read characteristics of the current profile type. For profile
 * type 3, an inner frame is unwrapped first. A valid status yields four or five calls, in the
 * order hold-open, clutch, monitor/latch, anti-lock.
 */
package com.zenromex.smart.operation.observer;

import com.zenromex.smart.profiles.Profile;

import java.util.UUID;

import app.util.ByteUtils;

import static com.zenromex.smart.profiles.Profile.LOCK_STATE_ANTI_LOCK;
import static com.zenromex.smart.profiles.Profile.LOCK_STATE_ANTI_LOCK_FUNCTION;
import static com.zenromex.smart.profiles.Profile.LOCK_STATE_CLUTCH_OPEN;
import static com.zenromex.smart.profiles.Profile.LOCK_STATE_DEADBOLT_LATCH;
import static com.zenromex.smart.profiles.Profile.LOCK_STATE_HOLD_OPEN;
import static com.zenromex.smart.profiles.Profile.LOCK_STATE_HOLD_OPEN_FUNCTION;
import static com.zenromex.smart.profiles.Profile.LOCK_STATE_MONITOR;

public abstract class LockStateObserver extends GattObserver {
    /**
     * Codes passed to onValue by parseStatusFlags; the subclass receives these numbers, not the
     * raw bits.
     */
    public static final int CLUTCH_CLEAR = 0;
    public static final int CLUTCH_SET = 1;
    public static final int ANTI_LOCK_SET = 2;
    public static final int ANTI_LOCK_CLEAR = 3;
    public static final int HOLD_OPEN_SET = 4;
    public static final int HOLD_OPEN_CLEAR = 5;
    public static final int HOLD_OPEN_FUNCTION_SET = 6;
    public static final int HOLD_OPEN_FUNCTION_CLEAR = 7;
    public static final int STATE_8_UNUSED = 8;
    public static final int ANTI_LOCK_FUNCTION_CLEAR = 9;
    public static final int MONITOR_AND_LATCH_CLEAR = 10;
    public static final int DEADBOLT_LATCH_SET = 11;
    public static final int MONITOR_SET = 12;

    /**
     * Only a payload of exactly two bytes is decoded; other lengths produce no calls. Example: a
     * combined value of 0x1A00 gives 6, 5, 1, 10, 3, that is hold-open function set, hold-open
     * clear, clutch set, monitor and latch clear, anti-lock clear.
     */
    private void parseStatusFlags(byte[] d) {
        boolean success = d != null & d.length == 2;
        if (success) {
            short value = ByteUtils.combineToShort(d[0], d[1]);
            // Hold-open state is reported only when the hold-open function bit is set, so a packet
            // yields either two hold-open codes or just HOLD_OPEN_FUNCTION_CLEAR.
            if ((value & LOCK_STATE_HOLD_OPEN_FUNCTION) == LOCK_STATE_HOLD_OPEN_FUNCTION) {
                onValue(HOLD_OPEN_FUNCTION_SET);
                if ((value & LOCK_STATE_HOLD_OPEN) == LOCK_STATE_HOLD_OPEN) {
                    onValue(HOLD_OPEN_SET);
                } else {
                    onValue(HOLD_OPEN_CLEAR);
                }
            } else {
                onValue(HOLD_OPEN_FUNCTION_CLEAR);
            }
            if ((value & LOCK_STATE_CLUTCH_OPEN) == LOCK_STATE_CLUTCH_OPEN) {
                onValue(CLUTCH_SET);
            } else {
                onValue(CLUTCH_CLEAR);
            }

            // Monitor takes precedence over deadbolt latch: with both bits set, only MONITOR_SET
            // is sent.
            if ((value & LOCK_STATE_MONITOR) == LOCK_STATE_MONITOR) {
                onValue(MONITOR_SET);
            } else if ((value & LOCK_STATE_DEADBOLT_LATCH) == LOCK_STATE_DEADBOLT_LATCH) {
                onValue(DEADBOLT_LATCH_SET);
            } else {
                onValue(MONITOR_AND_LATCH_CLEAR);
            }

            // As with hold-open, the anti-lock state is checked only when its function bit is set.
            if ((value & LOCK_STATE_ANTI_LOCK_FUNCTION) == LOCK_STATE_ANTI_LOCK_FUNCTION) {
                if ((value & LOCK_STATE_ANTI_LOCK) == LOCK_STATE_ANTI_LOCK) {
                    onValue(ANTI_LOCK_SET);
                } else {
                    onValue(ANTI_LOCK_CLEAR);
                }
            } else {
                onValue(ANTI_LOCK_FUNCTION_CLEAR);
            }
        }
    }

    @Override
    public UUID getReadUuid() {
        return Profile.getUUID(26, profileType);
    }

    @Override
    public UUID getWriteUuid() {
        return Profile.getUUID(16, profileType);
    }

    @Override
    protected void onData(UUID writeUuid, UUID readUuid, byte[] data) {
        if (writeUuid.equals(Profile.getUUID(16, profileType)) && readUuid.equals(Profile.getUUID(26, profileType))) {
            if (profileType == 3) {
                // profile type 3 wraps the flags in another framed packet
                if (data.length > 3 && data[0] == 0x23) {
                    byte dLen = data[1];
                    if (dLen < 0 || dLen > data.length - 3) {
                        return;
                    }
                    byte[] des = new byte[dLen];
                    System.arraycopy(data, 3, des, 0, des.length);
                    parseStatusFlags(des);
                }
            } else {
                parseStatusFlags(data);
            }
        } else if (writeUuid.equals(Profile.getUUID(16, profileType))) {
            if (readUuid.equals(Profile.getUUID(26, profileType))) {
            }
        }
    }

    public abstract void onValue(int v);
}

/*
 * Names door actions decoded from a code byte by two tables that differ only in their base value.
 */
package com.zenromex.smart.model.log;

public enum DoorAction {
    Lock, Unlock, Enter, Exit, EnterOrExit, CheckState, AutoOpen, DisableHoldOpen, EnableHoldOpen, Monitor,
    Unknown;

    /**
     * Maps 0x11 to 0x17 onto Lock through Monitor. DoorEntryRecord uses this table for the
     * length-prefixed form, and parseRecord picks DoorEntryRecord only when the key-flag byte is
     * at least 0x11.
     */
    static DoorAction fromCode(int code) {
        switch (code) {
            case 0x11:
                return Lock;
            case 0x12:
                return Unlock;
            case 0x13:
                return CheckState;
            case 0x14:
                return AutoOpen;
            case 0x15:
                return DisableHoldOpen;
            case 0x16:
                return EnableHoldOpen;
            case 0x17:
                return Monitor;
            default:
                return Unknown;
        }
    }

    /**
     * Gives the same seven results for 0x01 to 0x07; Enter, Exit and EnterOrExit come from neither
     * table.
     */
    static DoorAction fromLegacyCode(int code) {
        switch (code) {
            case 0x01:
                return Lock;
            case 0x02:
                return Unlock;
            case 0x03:
                return CheckState;
            case 0x04:
                return AutoOpen;
            case 0x05:
                return DisableHoldOpen;
            case 0x06:
                return EnableHoldOpen;
            case 0x07:
                return Monitor;
            default:
                return Unknown;
        }
    }
}

/*
 * Names the settings changes, alarms and door states that a two-byte special-event code selects;
 * ManagementRecord and SpecialEventRecord decode it through fromCode.
 */
package com.zenromex.smart.model.log;

public enum SpecialEvent {
    /**
     * Returned for code 0 and for every code that fromCode does not list, so the two cannot be
     * told apart afterwards.
     */
    None,

    DisablePhoneKey,
    EnablePhoneKey,
    EnableSound,
    DisableSound,
    EnableShakeLock,
    DisableShakeLock,
    EnableShakeUnlock,
    DisableShareUnlock,
    EnableDoorbell,
    DisableDoorbell,
    EnableHoldOpenFunction,
    DisableHoldOpenFunction,
    EnableAntiFunction,
    DisableAntiFunction,
    EnableCountdown,
    DisableCountdown,
    EnableNotReset,
    DisableNotReset,
    MonitorAlarm,
    BreakIn,
    Enter,
    Exit,
    EnterOrExit,
    DoorNotClose,
    DoorClosed,
    KeyScrew,
    KeyUnlock,
    KeyAlarm,
    DisableDevice,
    EnableDevice;

    /**
     * Each code from 0 to 30 returns the constant declared at that position, e.g. 20 is BreakIn
     * and 30 is EnableDevice. The cases are written out, so reordering the constants keeps the
     * mapping, but a new constant needs its own case or it is never returned.
     */
    static SpecialEvent fromCode(int code) {
        switch (code) {
            case 0:
                return None;
            case 1:
                return DisablePhoneKey;
            case 2:
                return EnablePhoneKey;
            case 3:
                return EnableSound;
            case 4:
                return DisableSound;
            case 5:
                return EnableShakeLock;
            case 6:
                return DisableShakeLock;
            case 7:
                return EnableShakeUnlock;
            case 8:
                return DisableShareUnlock;
            case 9:
                return EnableDoorbell;
            case 10:
                return DisableDoorbell;
            case 11:
                return EnableHoldOpenFunction;
            case 12:
                return DisableHoldOpenFunction;
            case 13:
                return EnableAntiFunction;
            case 14:
                return DisableAntiFunction;
            case 15:
                return EnableCountdown;
            case 16:
                return DisableCountdown;
            case 17:
                return EnableNotReset;
            case 18:
                return DisableNotReset;
            case 19:
                return MonitorAlarm;
            case 20:
                return BreakIn;
            case 21:
                return Enter;
            case 22:
                return Exit;
            case 23:
                return EnterOrExit;
            case 24:
                return DoorNotClose;
            case 25:
                return DoorClosed;
            case 26:
                return KeyScrew;
            case 27:
                return KeyUnlock;
            case 28:
                return KeyAlarm;
            case 29:
                return DisableDevice;
            case 30:
                return EnableDevice;
            // Negative codes and codes above 30 land here, so they read as None.
            default:
                return None;
        }
    }
}

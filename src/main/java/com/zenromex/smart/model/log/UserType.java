/*
 * Names the kind of user or key behind a log entry.
 */
package com.zenromex.smart.model.log;

public enum UserType {
    Admin,
    MagicKey,
    ShareKey,
    Fingerprint,
    Button,
    Key,
    ShareFingerprint,
    PanelPWD,
    OneTimePWD,
    MonitorPWD,
    Doorbell,
    Unknown;

    /**
     * Codes 1 to 7 and 0x0B to 0x0D are mapped; 8 to 10 and all other codes give Unknown, and
     * Doorbell is never returned. Code 4 is Button although Fingerprint is declared first, so
     * ordinal() is not the code.
     */
    static UserType fromCode(int code) {
        switch (code) {
            case 0x01:
                return Admin;
            case 0x02:
                return MagicKey;
            case 0x03:
                return ShareKey;
            case 0x04:
                return Button;
            case 0x05:
                return Fingerprint;
            case 0x06:
                return Key;
            case 0x07:
                return ShareFingerprint;
            case 0x0B:
                return PanelPWD;
            case 0x0C:
                return OneTimePWD;
            case 0x0D:
                return MonitorPWD;
            default:
                return Unknown;
        }
    }
}

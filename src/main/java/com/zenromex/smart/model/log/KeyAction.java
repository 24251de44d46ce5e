/*
 * Maps a state byte to an action. fromCode is package-private, so only code in the log package can
 * convert codes, and it never throws: 0, 5 or any other value returns Unknown.
 */
package com.zenromex.smart.model.log;

/**
 * What a key-management record did to a key. Codes 1 to 4, as KeyManageEntry reads its state
 * byte; anything else gives Unknown.
 */
public enum KeyAction {
    Add, Delete, Edit, Query, Unknown;

    static KeyAction fromCode(int code) {
        switch (code) {
            case 0x01:
                return Add;
            case 0x02:
                return Delete;
            case 0x03:
                return Edit;
            case 0x04:
                return Query;
            default:
                return Unknown;
        }
    }
}

/*
 * fromCode is package-private and returns a constant for every input, so callers never need a null
 * check or exception handling.
 */
package com.zenromex.smart.model.log;

/**
 * The record's subtype byte: codes 1 to 3 in declaration order; anything else gives Unknown.
 */
public enum RecordSubtype {
    Control, KeyManage, Attack, Unknown;

    static RecordSubtype fromCode(int code) {
        switch (code) {
            case 0x01:
                return Control;
            case 0x02:
                return KeyManage;
            case 0x03:
                return Attack;
            default:
                return Unknown;
        }
    }
}

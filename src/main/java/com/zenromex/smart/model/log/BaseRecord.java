/*
 * Holds state shared by the fixed-layout records; subclasses parse rawData right after this
 * constructor stores it, and getTime and getName return what they parsed.
 */
package com.zenromex.smart.model.log;

public abstract class BaseRecord implements LogRecord {
    public static final int DOOR_EVENT_LENGTH = 27;
    public static final int KEY_MANAGE_LENGTH = 45;
    byte state, keyType;
    long time;
    String keyName;
    int direction;
    byte[] rawData;

    BaseRecord(byte[] data) {
        if (data == null) {
            return;
        }
        this.rawData = data;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public String getName() {
        return keyName;
    }
}

/*
 * Adds the operator type and the door action to a log record.
 */
package com.zenromex.smart.model.log;

public interface DoorRecord extends LogRecord {
    UserType getUserType();

    DoorAction getAction();
}

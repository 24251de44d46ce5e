/*
 * Adds the user type, the user name and the key action to a log record.
 */
package com.zenromex.smart.model.log;

public interface KeyManageRecord extends LogRecord {
    UserType getUserType();

    String getUserName();

    KeyAction getAction();
}

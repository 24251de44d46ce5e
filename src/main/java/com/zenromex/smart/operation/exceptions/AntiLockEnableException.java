/*
 * OperationException fixed at code 14 with the message "Anti Lock Enable".
 */
package com.zenromex.smart.operation.exceptions;

public class AntiLockEnableException extends OperationException {

    public AntiLockEnableException() {
        super(14, "Anti Lock Enable");
    }

}

/*
 * OperationException fixed at code 1 with the message "Operation Timeout".
 */
package com.zenromex.smart.operation.exceptions;

public class OperationTimeoutException extends OperationException {

    public OperationTimeoutException() {
        super(1, "Operation Timeout");
    }

}

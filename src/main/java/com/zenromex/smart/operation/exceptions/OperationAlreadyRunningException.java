/*
 * OperationException fixed at code 8, reporting an operation that is already running.
 */
package com.zenromex.smart.operation.exceptions;

public class OperationAlreadyRunningException extends OperationException {

    public OperationAlreadyRunningException() {
        super(8, "Operation Already Running");
    }
}

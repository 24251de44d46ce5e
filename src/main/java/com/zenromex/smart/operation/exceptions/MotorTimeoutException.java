/*
 * OperationException fixed at code 10, reporting a motor running timeout.
 */
package com.zenromex.smart.operation.exceptions;

public class MotorTimeoutException extends OperationException {

    public MotorTimeoutException() {
        super(10, "Motor Running Timeout");
    }
}

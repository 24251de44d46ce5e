/*
 * OperationException fixed at code 16, reporting the device motor as busy.
 */
package com.zenromex.smart.operation.exceptions;

public class MotorBusyException extends OperationException {

    public MotorBusyException() {
        super(16, "Device motor busy now.");
    }

}

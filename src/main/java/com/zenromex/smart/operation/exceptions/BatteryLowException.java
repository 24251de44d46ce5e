/*
 * OperationException fixed at code 6 with the message "Battery Low".
 */
package com.zenromex.smart.operation.exceptions;

public class BatteryLowException extends OperationException {

    public BatteryLowException() {
        super(6, "Battery Low");
    }

}

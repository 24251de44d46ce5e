/*
 * OperationException fixed at code 23, reporting the device as frozen.
 */
package com.zenromex.smart.operation.exceptions;

public class DeviceFrozenException extends OperationException {

    public DeviceFrozenException() {
        super(23, "Device was Frozen");
    }

}

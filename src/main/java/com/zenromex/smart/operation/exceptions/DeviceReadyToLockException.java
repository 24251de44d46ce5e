/*
 * OperationException fixed at code 17, reporting the device ready to lock.
 */
package com.zenromex.smart.operation.exceptions;

public class DeviceReadyToLockException extends OperationException {

    public DeviceReadyToLockException() {
        super(17, "Device is ready to lock door now.");
    }

}

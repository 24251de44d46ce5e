/*
 * OperationException fixed at code 9 with the message "Device Not Install".
 */
package com.zenromex.smart.operation.exceptions;

public class DeviceNotInstalledException extends OperationException {

    public DeviceNotInstalledException() {
        super(9, "Device Not Install");
    }

}

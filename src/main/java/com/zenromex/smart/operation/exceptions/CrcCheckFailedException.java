/*
 * OperationException fixed at code 5, reporting a failed CRC check.
 */
package com.zenromex.smart.operation.exceptions;

public class CrcCheckFailedException extends OperationException {

    public CrcCheckFailedException() {
        super(5, "CRC check failed");
    }

}

/*
 * OperationException with code -1. The second constructor appends the given bytes to the message
 * as a hex string.
 */
package com.zenromex.smart.operation.exceptions;

import app.util.ByteUtils;

public class InternalException extends OperationException {

    public InternalException() {
        super(-1, "Internal Exception");
    }

    public InternalException(byte[] value) {
        super(-1, "Internal Exception: " +
                ByteUtils.bytesToHexString(value));
    }

}

/*
 * OperationException fixed at code 2. The second constructor appends a numeric reason to the
 * message.
 */
package com.zenromex.smart.operation.exceptions;

public class ReadFailedException extends OperationException {

    public ReadFailedException() {
        super(2, "Read failed");
    }

    public ReadFailedException(int reason) {
        super(2, "Read failed: " + reason);
    }

}

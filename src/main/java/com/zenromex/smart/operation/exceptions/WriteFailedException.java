/*
 * OperationException fixed at code 3. The second constructor appends a numeric reason to the
 * message.
 */
package com.zenromex.smart.operation.exceptions;

public class WriteFailedException extends OperationException {

    public WriteFailedException() {
        super(3, "Write failed");
    }

    public WriteFailedException(int reason) {
        super(3, "Write failed: " + reason);
    }

}

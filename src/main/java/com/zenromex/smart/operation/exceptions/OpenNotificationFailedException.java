/*
 * OperationException fixed at code 4. The second constructor appends a numeric reason, such as a
 * GATT status, to the message.
 */
package com.zenromex.smart.operation.exceptions;

public class OpenNotificationFailedException extends OperationException {

    public OpenNotificationFailedException() {
        super(4, "Open notification failed");
    }

    public OpenNotificationFailedException(int reason) {
        super(4, "Open notification failed: " + reason);
    }

}

/*
 * OperationException fixed at code 26 with the message "time expired".
 */
package com.zenromex.smart.operation.exceptions;

public class TimeExpiredException extends OperationException {

    public TimeExpiredException() {
        super(26, "time expired");
    }

}

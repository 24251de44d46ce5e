/*
 * OperationException fixed at code 27 with the message "time not sync".
 */
package com.zenromex.smart.operation.exceptions;

public class TimeNotSyncException extends OperationException {

    public TimeNotSyncException() {
        super(27, "time not sync");
    }

}

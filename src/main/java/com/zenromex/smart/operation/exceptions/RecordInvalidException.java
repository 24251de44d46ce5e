/*
 * OperationException fixed at code 20 with the message "Record invalid.".
 */
package com.zenromex.smart.operation.exceptions;

public class RecordInvalidException extends OperationException {

    public RecordInvalidException() {
        super(20, "Record invalid.");
    }

}

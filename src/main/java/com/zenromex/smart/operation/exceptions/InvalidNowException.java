/*
 * OperationException fixed at code 25 with the message "invalid now.".
 */
package com.zenromex.smart.operation.exceptions;

public class InvalidNowException extends OperationException {

    public InvalidNowException() {
        super(25, "invalid now.");
    }

}

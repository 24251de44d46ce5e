/*
 * OperationException fixed at code 12 with the message "KEY Invalid.".
 */
package com.zenromex.smart.operation.exceptions;

public class KeyInvalidException extends OperationException {

    public KeyInvalidException() {
        super(12, "KEY Invalid.");
    }

}

/*
 * OperationException fixed at code 13 with the message "Key Disable".
 */
package com.zenromex.smart.operation.exceptions;

public class KeyDisableException extends OperationException {

    public KeyDisableException() {
        super(13, "Key Disable");
    }

}

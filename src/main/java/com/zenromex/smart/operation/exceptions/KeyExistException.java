/*
 * OperationException fixed at code 22, reporting a key that already exists.
 */
package com.zenromex.smart.operation.exceptions;

public class KeyExistException extends OperationException {

    public KeyExistException() {
        super(22, "key exist exception");
    }

}

/*
 * Checked exception that carries an int code beside its message; the code is set once and kept
 * private.
 */
package com.zenromex.smart.operation.exceptions;

/**
 * Base of the operation errors: a numeric code and a message, as each subclass passes them.
 */
public class OperationException extends Exception {

    private final int code;

    public OperationException(int code, String message) {
        super(message);
        this.code = code;
    }

}

/*
 * OperationException fixed at code 11, reporting an overload error.
 */
package com.zenromex.smart.operation.exceptions;

public class OverloadException extends OperationException {

    public OverloadException() {
        super(11, "Overload Error !!!");
    }

}

/*
 * OperationException whose code and message both come from the caller, such as a reply byte.
 */
package com.zenromex.smart.operation.exceptions;

public class ErrorCodeException extends OperationException {

    public ErrorCodeException(int errorCode, String message) {
        super(errorCode, message);
    }

}

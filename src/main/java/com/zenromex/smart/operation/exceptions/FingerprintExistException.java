/*
 * OperationException fixed at code 19, reporting a fingerprint that already exists.
 */
package com.zenromex.smart.operation.exceptions;

public class FingerprintExistException extends OperationException {

    public FingerprintExistException() {
        super(19, "Fingerprint exist.");
    }

}

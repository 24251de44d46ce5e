/*
 * OperationException fixed at code 18, reporting fingerprint storage as full.
 */
package com.zenromex.smart.operation.exceptions;

public class FingerprintFullException extends OperationException {

    public FingerprintFullException() {
        super(18, "Fingerprint full.");
    }

}

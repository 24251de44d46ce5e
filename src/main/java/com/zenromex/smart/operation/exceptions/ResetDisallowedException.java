/*
 * OperationException fixed at code 24, reporting that a reset is disallowed.
 */
package com.zenromex.smart.operation.exceptions;

public class ResetDisallowedException extends OperationException {

    public ResetDisallowedException() {
        super(24, "Device was disallowed reset");
    }

}

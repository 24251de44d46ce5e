/*
 * OperationException fixed at code 15 with the message "Hold Open Enable".
 */
package com.zenromex.smart.operation.exceptions;

public class HoldOpenEnableException extends OperationException {

    public HoldOpenEnableException() {
        super(15, "Hold Open Enable");
    }

}

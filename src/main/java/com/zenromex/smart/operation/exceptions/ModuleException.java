/*
 * OperationException fixed at code 21, with the given byte appended to the message.
 */
package com.zenromex.smart.operation.exceptions;

public class ModuleException extends OperationException {

    public ModuleException(byte exCode) {
        super(21, "module exception: " + exCode);
    }

}

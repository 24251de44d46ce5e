/*
 * Chooses how result bytes become exceptions: group 0 with code 0 gets StatusResponseFactory, and
 * every other pair gets DataResponseFactory, as a new instance per call.
 */
package com.zenromex.smart.profiles;

import com.zenromex.smart.operation.exceptions.OperationException;

public abstract class ResponseFactory {
    public static ResponseFactory create(int group, int code) {
        if (group == 0 && code == 0) {
            return new StatusResponseFactory();
        }
        return new DataResponseFactory();
    }

    public abstract OperationException responseFor(byte value);
}

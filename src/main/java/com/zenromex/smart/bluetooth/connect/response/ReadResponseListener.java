/*
 * Callback that receives the outcome of a single characteristic read request.
 */
package com.zenromex.smart.bluetooth.connect.response;

/**
 * Result of one characteristic read: code 0 and the value read, or a non-zero code.
 */
public interface ReadResponseListener {
    void onResponse(int code, byte[] data);
}

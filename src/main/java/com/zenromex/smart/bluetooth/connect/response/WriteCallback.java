/*
 * Callback reporting the status of one write to a lock characteristic.
 */
package com.zenromex.smart.bluetooth.connect.response;

/**
 * Result of one write with response: 0 when the lock acknowledged it.
 */
public interface WriteCallback {
    void onStatus(int status);
}

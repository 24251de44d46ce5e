/*
 * Callback through which a request to stop a characteristic's notifications reports back.
 */
package com.zenromex.smart.bluetooth.connect.response;

/**
 * Result of turning a characteristic's notifications off: 0 when they were.
 */
public interface CloseNotifyCallback {
    void onStatus(int status);
}

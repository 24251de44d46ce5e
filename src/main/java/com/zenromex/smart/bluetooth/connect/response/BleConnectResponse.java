/*
 * Callback type a connect request answers once, with a result code and, on success, the discovered
 * services.
 */
package com.zenromex.smart.bluetooth.connect.response;

import com.zenromex.smart.bluetooth.model.BleGattProfile;

/**
 * Result of a connect: 0 with the discovered services, -1 when it failed or -7 when it timed out
 * (profile null).
 */
public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile profile);
}

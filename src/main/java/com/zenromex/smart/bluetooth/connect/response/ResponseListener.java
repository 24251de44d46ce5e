/*
 * Callback pair for one characteristic's notifications; onNotify names both the service and the
 * characteristic, so one listener can tell its sources apart.
 */
package com.zenromex.smart.bluetooth.connect.response;

import java.util.UUID;

/**
 * Listens to one characteristic: onResponse tells whether its notifications were turned on (0 when
 * they were), then onNotify gets each value the characteristic notifies.
 */
public interface ResponseListener {
    void onResponse(int code);

    void onNotify(UUID service, UUID character, byte[] value);
}

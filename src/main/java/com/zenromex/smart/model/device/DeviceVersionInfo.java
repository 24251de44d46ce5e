/*
 * Immutable pair of a product name and a firmware version string, read through its public final
 * fields and kept from shrinking by @Keep.
 */
package com.zenromex.smart.model.device;

import androidx.annotation.Keep;

@Keep
public class DeviceVersionInfo {

    public final String productName;
    public final String firmwareVersion;

    public DeviceVersionInfo(String productName, String firmwareVersion) {
        this.productName = productName;
        this.firmwareVersion = firmwareVersion;
    }

}

/*
 * Adds no state or behaviour; only its type differs from DeviceInfo.
 */
package com.zenromex.smart.model;

/**
 * A user key that KeyAddOperation registers with the extended key type.
 */
public class ExtendedDeviceInfo extends DeviceInfo {

    public ExtendedDeviceInfo(byte[] key, String name, String mac) {
        super(key, name, mac);
    }
}

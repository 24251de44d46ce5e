/*
 * Holds the service list from discovery in a public final field; the list is kept exactly as
 * passed in, not copied.
 */
package com.zenromex.smart.bluetooth.model;

import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * The services a connected lock offers, as service discovery found them.
 */
public class BleGattProfile {
    public final List<BluetoothGattService> services;

    public BleGattProfile(List<BluetoothGattService> services) {
        this.services = services;
    }
}

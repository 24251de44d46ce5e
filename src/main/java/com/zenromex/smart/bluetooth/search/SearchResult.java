/*
 * Immutable value handed to SearchResponse.onDeviceFound for each advertisement a scan reports;
 * every field is public, final and set once by the constructor.
 */
package com.zenromex.smart.bluetooth.search;

import android.bluetooth.BluetoothDevice;

/**
 * One device seen by a scan: the device, the name it advertises (may be null), its signal strength
 * and the raw advertisement bytes.
 */
public class SearchResult {
    public final BluetoothDevice device;
    public final String name;
    public final int rssi;
    public final byte[] scanRecord;

    public SearchResult(BluetoothDevice device, String name, int rssi, byte[] scanRecord) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }
}

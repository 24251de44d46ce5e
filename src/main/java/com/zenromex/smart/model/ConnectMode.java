/*
 * Network transports a device can use, one constant per kind.
 */
package com.zenromex.smart.model;

/**
 * How a device reaches the network, as ModelManager.toConnectMode reads it from the device code.
 */
public enum ConnectMode {
    MODE_BLUETOOTH, MODE_NB, MODE_WIFI, MODE_ZIGBEE
}

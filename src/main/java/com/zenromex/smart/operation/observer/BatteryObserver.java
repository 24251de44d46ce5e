/*
 * Delivers one-byte payloads from the service-39 notification characteristic to the subclass's
 * onValue after GattObserver has unframed them; payloads of any other length are dropped.
 */
package com.zenromex.smart.operation.observer;

import com.zenromex.smart.profiles.Profile;

import java.util.UUID;

public abstract class BatteryObserver extends GattObserver {
    private void parseSingleByte(byte[] data) {
        if (data.length == 1) {
            // The byte widens with its sign, so 0xC8 reaches onValue as -56.
            onValue(data[0]);
        }
    }

    @Override
    public UUID getReadUuid() {
        return Profile.getUUID(39, profileType);
    }

    @Override
    public UUID getWriteUuid() {
        return Profile.getUUID(16, profileType);
    }

    @Override
    protected void onData(UUID writeUuid, UUID readUuid, byte[] data) {
        if (writeUuid.equals(Profile.getUUID(16, profileType))) {
            if (readUuid.equals(Profile.getUUID(39, profileType))) {
                parseSingleByte(data);
            }
        }
    }

    public abstract void onValue(int value);
}

/*
 * Drives Device through a scan, a Parcel round trip and the validation handshake with FakeLock in
 * three modes, and checks the decoded fields, the frames written and what ValidationListener is
 * told. Each section starts with found(), which builds a new FakeLock, so written() holds only
 * that section's frames. The close() between sections disconnects so the next found() can connect
 * again.
 */
package com.zenromex.smart.operation;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.model.device.Device;

import org.junit.Test;

import java.util.HashSet;

import listener.ValidationListener;

/** Jobs 19 and 20: a lock found by a scan, and its validation handshake. */
public class DeviceJobTest extends LockTest {

    @Test
    public void scanResultDecodesAndSurvivesParcel() {
        found(0x0B, 0x5a, 2);
        assertEquals(asList(MAC, "Door", 2, 2, true, true, false, true), asList(device.getMac(), device.getName(),
                device.getDeviceType(), device.getDeviceMode(), device.isInit(), device.isInstalled(),
                device.isTimeSynced(), device.isHasNewFunction()));
        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        // Unless the position is reset to 0, reading starts where writing stopped.
        parcel.setDataPosition(0);
        Device copy = Device.CREATOR.createFromParcel(parcel);
        assertTrue(copy.equals(device) && copy.isZenroMexDevice() && copy.getDeviceMode() == 2 && copy.isHasNewFunction());
        // A set of size 1 shows that equals and hashCode agree for the parceled copy.
        assertEquals(1, new HashSet<>(asList(device, copy)).size());

        // a device made without a scan record keeps its mode, type and flag
        Device made = new Device(3, 5, (byte) 0x85, MAC, "Door");
        parcel = Parcel.obtain();
        made.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        copy = Device.CREATOR.createFromParcel(parcel);
        assertEquals(asList(3, 5, (byte) 0x85, true, true, true), asList(copy.getDeviceMode(), copy.getDeviceType(),
                copy.getDeviceFlag(), copy.isZenroMexDevice(), copy.isInit(), copy.isInstalled()));
    }

    private void validate() {
        device.startValidation(new BleClient(context), listener(ValidationListener.class));
        idle();
    }

    @Test
    public void validatesEachMode() {
        found(0x03, 0x4f, 0);
        validate();
        assertEquals(asList("onSuccess()"), events);
        // In mode 0 the first frame is the flag itself: 0x4f is 79.
        assertEquals(asList("[79]", "[116]", "[1]"), written());
        close();

        found(0x03, 0x5a, 2);
        validate();
        assertEquals(asList("onSuccess()"), events);
        // 0x5a >> 2, then the stand-in's checksum of the challenge 0x1234
        assertEquals(asList("[22]", "[70]", "[1]"), written());
        close();

        found(0x03, 0x85, 3);
        validate();
        assertEquals(asList("onSuccess()"), events);
        // The first frame is flag 0x85 (printed -123) followed by the MAC bytes C0 11 22 33 44 55.
        // Byte 8 of the second frame is 36, the sum of 1 to 8.
        assertEquals(asList("[-123, -64, 17, 34, 51, 68, 85, 68]", "[1, 2, 3, 4, 5, 6, 7, 8, 36]"), written());
    }

    @Test
    public void validationFails() {
        found(0x03, 0x5a, 2);
        lock.handshake(b(0x12, 0x34), b(0x0F));
        validate();
        assertEquals(asList("onFailure()"), events);
        // reported once: the 30 s timeout is cancelled with it
        idleFor(30_000);
        assertEquals(asList("onFailure()"), events);
        close();

        found(0x03, 0x4f, 0);
        lock.handshake(b(105));
        validate();
        // 29,000 ms pass with no report and 1,000 more bring the failure, so the report comes from
        // the timeout alone.
        idleFor(29_000);
        assertEquals(asList(), events);
        idleFor(1_000);
        assertEquals(asList("onFailure()"), events);
    }
}

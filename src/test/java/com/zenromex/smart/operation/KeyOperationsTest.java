/*
 * Runs key, fingerprint and lock operations with FakeLock after open(), then compares the listener
 * calls and the exact frames written, rebuilding each expected payload byte by byte. frame() and
 * LockTest.summed() rebuild the 20-byte checksummed frames of modes 0 and 2, and sentInChunks()
 * rebuilds the segmented frames of mode 3.
 */
package com.zenromex.smart.operation;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zenromex.smart.model.AckKeyModel;
import com.zenromex.smart.model.Credential;
import com.zenromex.smart.model.DeviceInfo;

import org.junit.Test;

import java.util.Arrays;

import app.lock.command.LockOperation;

/** Job 22: keys, fingerprints, and locking and unlocking. */
public class KeyOperationsTest extends LockTest {
    /**
     * Key bytes 1 to 16, whose sum is 136, serve as both the user key and the shared key.
     */
    private static final byte[] KEY = b(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);

    /** A 20-byte frame: these bytes from offset 0, then the sum of 0-18 at 19. */
    private static String frame(byte[]... parts) {
        byte[] frame = new byte[20];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, frame, at, part.length);
            at += part.length;
        }
        // Compound += narrows to byte, so the sum wraps: frame(b(1, 'A', 'n', 'n')) sums to 286
        // and stores 30.
        for (int i = 0; i < 19; i++) frame[19] += frame[i];
        return Arrays.toString(frame);
    }

    private DeviceInfo userKey() {
        DeviceInfo key = new DeviceInfo(KEY, "Ann", MAC);
        // Key id 0x0102 shows up in the frames as the bytes 1, 2.
        key.setKeyId((short) 0x0102);
        return key;
    }

    @Test
    public void keyAddSendsThePayloadAsTheLockAsksForIt() {
        open(0x03, 0x5a, 2);
        lock.answer(b(0xC0));
        lock.answer(b(0xC0));
        lock.answer(b(0xC0));
        lock.answer(b(OK));
        run(new KeyAddOperation(context, device, userKey(), device, listener(BaseOperation.OperationListener.class)));
        assertEquals(success(), events);
        byte[] payload = new byte[64];
        System.arraycopy(b(0xB2, 0x38, 2, 1), 0, payload, 0, 4);
        System.arraycopy(KEY, 0, payload, 4, 16);
        System.arraycopy("Ann".getBytes(), 0, payload, 20, 3);
        // Bytes 38 to 49 hold key id 1, 2, then the MAC C0:11:22:33:44:55 as six bytes, then
        // "Door".
        System.arraycopy(b(1, 2, 0xC0, 0x11, 0x22, 0x33, 0x44, 0x55, 'D', 'o', 'o', 'r'), 0, payload, 38, 12);
        payload[61] = 2;
        // Byte 63 holds the wrapped sum of bytes 0 to 62. The 64 bytes are then split 19, 19, 19
        // and 7, and each part goes into its own checksummed frame.
        for (int i = 0; i < 63; i++) payload[63] += payload[i];
        assertEquals(asList(frame(Arrays.copyOfRange(payload, 0, 19)), frame(Arrays.copyOfRange(payload, 19, 38)),
                frame(Arrays.copyOfRange(payload, 38, 57)), frame(Arrays.copyOfRange(payload, 57, 64))), written());
    }

    @Test
    public void keyExchangeInMode0SendsEachKeyThenItsEntry() {
        open(0x03, 0x4f, 0);
        lock.answer(b(OK));
        lock.answer(b(1, 2));
        lock.answer(b(OK));
        lock.answer(b(0, 0));
        run(new KeyExchangeOperation(context, device, "Ann", false, listener(KeyExchangeOperation.KeyExchangeListener.class)));
        assertEquals(success("onKeyExchanged(DeviceInfo,AckKeyModel)"), events);
        DeviceInfo secure = (DeviceInfo) last.get("onKeyExchanged")[0];
        AckKeyModel ack = (AckKeyModel) last.get("onKeyExchanged")[1];
        // Both key ids equal 0x0102, which matches the bytes 1, 2 the lock answered second; the
        // acknowledgement frame carries them back after its key.
        assertEquals(asList((short) 0x0102, (short) 0x0102), asList(secure.getKeyId(), ack.getKeyId()));
        assertEquals(asList(frame(secure.getKey(), b(0, 0, -1)), frame(b(1, 'A', 'n', 'n')),
                frame(ack.getKey(), b(1, 2, -1)), frame(b(2), MAC.getBytes())), written());
        // Key frames go to characteristic 35 and the name and MAC frames to 32, alternating.
        assertEquals(asList(lock.uuid(35), lock.uuid(32), lock.uuid(35), lock.uuid(32)), lock.writtenTo);
    }

    @Test
    public void addFingerprintFollowsTheFinger() {
        open(0x03, 0x5a, 2);
        // All three replies are given in one answer call, and each becomes the next listener call,
        // in order.
        lock.answer(b(0, 0x61), b(0, 0x60), b(0, 0x62));
        run(new AddFingerprintOperation(context, device, (short) 1, (short) 2, 3,
                listener(AddFingerprintOperation.AddFingerprintListener.class)));
        assertEquals(success("onWaitForTouch()", "onLiftFinger()", "onFingerprintAdded()"), events);
        // Byte 19 holds 0x60 + 5 + 1 + 1 + 1 + 3 = 107.
        assertEquals(asList(summed(0x60, 5, 1, 0, 1, 1, 0, 3)), written());
    }

    private void lock(LockOperation action, boolean secure, Credential key) {
        run(new com.zenromex.smart.operation.LockOperation(context, device, action, secure, key,
                listener(com.zenromex.smart.operation.LockOperation.LockOperationListener.class)));
    }

    @Test
    public void unlockWithTheUsersKeyInMode0() {
        open(0x03, 0x4f, 0);
        lock.answer(b(2));
        lock(LockOperation.Unlock, false, userKey());
        assertEquals(success("onUnlocked()"), events);
        // The key bytes sum to 136; adding 3 gives 139, stored as -117 in byte 19.
        assertEquals(asList(frame(KEY, b(0, 0, 3))), written());
    }

    @Test
    public void lockWithASharedKeyInMode2() {
        open(0x03, 0x5a, 2);
        lock.answer(b(0xC0));
        lock.answer(b(1));
        lock(LockOperation.Lock, false, new AckKeyModel(KEY, MAC));
        // reply 1 outside mode 0 reports onUnlocked (LockOperation.handleNotify)
        assertEquals(success("onUnlocked()"), events);
        // The packet holds 5, 3, 1, then the 16 key bytes at offset 3 and the 17 ASCII MAC
        // characters at 19. Byte 36 stays 0 and byte 37 holds the wrapped sum; the packet is sent
        // as two 19-byte parts.
        byte[] packet = new byte[38];
        System.arraycopy(b(5, 3, 1), 0, packet, 0, 3);
        System.arraycopy(MAC.getBytes(), 0, packet, 19, 17);
        System.arraycopy(KEY, 0, packet, 3, 16);
        for (int i = 0; i < 37; i++) packet[37] += packet[i];
        assertEquals(asList(frame(Arrays.copyOfRange(packet, 0, 19)), frame(Arrays.copyOfRange(packet, 19, 38))), written());
    }

    @Test
    public void monitorAsksForTheStateOnTheSecureChannel() {
        open(0x03, 0x5a, 2);
        lock.answer(b(0x20, 0));
        lock(LockOperation.Monitor, true, userKey());
        assertEquals(success("onOperating()", "onMonitored()"), events);
        assertEquals(asList(summed(0, 1, 7)), written());
        // With secure set, the request is written to characteristic 28.
        assertEquals(asList(lock.uuid(28)), lock.writtenTo);
    }

    @Test
    public void holdOpenInMode3() {
        open(0x03, 0x85, 3);
        lock.answer(b(0xC0));
        lock.answer(msg(0x09, 0x00));
        lock(LockOperation.EnableHoldOpenDoor, false, userKey());
        assertEquals(success(), events);
        byte[] packet = new byte[22];
        System.arraycopy(b(2, 22, 1, 0x0A), 0, packet, 0, 4);
        System.arraycopy(KEY, 0, packet, 4, 16);
        // The 22 bytes split into 14 in a first segment 36 and 8 in a last segment 38, both
        // written to characteristic 31.
        assertEquals(sentInChunks(packet), written());
        assertArrayEquals(new Object[]{lock.uuid(31), lock.uuid(31)}, lock.writtenTo.toArray());
    }
}

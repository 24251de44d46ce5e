/*
 * Checks the operations that read data from the lock, across the fake lock's modes 0, 2 and 3.
 * Each test queues the lock's answers, or the values of its readable characteristics, runs one
 * operation, and then compares the decoded listener events and the frames written. Several tests
 * repeat an operation in another mode, which shows that the same operation changes its framing and
 * byte order by mode.
 */
package com.zenromex.smart.operation;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.model.InfoRecord;
import com.zenromex.smart.model.device.DeviceVersionInfo;

import org.junit.Test;

import java.util.Arrays;

/** Job 22: operations that read a value, a state or a list from the lock. */
public class ReadOperationsTest extends LockTest {

    @Test
    public void readValue() {
        open(0x03, 0x5a, 2);
        // The value is read low byte first, so 5, 0 gives 5.
        lock.answer(b(5, 0));
        run(new ReadValueOperation(context, device, listener(ReadValueOperation.ValueReadListener.class)));
        assertEquals(success("onValueRead(5)"), events);
        // The read request is 0xFF, 0xFF, shown as signed bytes.
        assertEquals(asList("[-1, -1]"), written());
    }

    @Test
    public void powerStateGoesThroughTheDevicesBatteryCurve() {
        open(0x03, 0x5a, 2);
        // The bytes 0x0E, 0x10 read high byte first give 0x0E10 = 3600.
        lock.answer(b(0x0E, 0x10));
        run(new PowerStateOperation(context, device, listener(PowerStateOperation.PowerStateListener.class)));
        // 3600 mV on the mid-range curve
        assertEquals(success("onPowerState(32,false,false)"), events);
        assertEquals(asList("[1]"), written());
        close();
        events.clear();

        open(0x03, 0x85, 3);
        // The bytes 0x37, 0x0F read low byte first give 0x0F37 = 3895. The third byte, 0x05,
        // supplies the two flags.
        lock.answer(msg(0x37, 0x0F, 0x05));
        run(new PowerStateOperation(context, device, listener(PowerStateOperation.PowerStateListener.class)));
        // 3895 mV, low byte first, on the high-range curve; verified and charging
        assertEquals(success("onPowerState(50,true,true)"), events);
        assertEquals(asList(sent(0x18, 4, 0)), written());
    }

    @Test
    public void lockState() {
        open(0x03, 0x5a, 2);
        lock.answer(b(1));
        run(new LockStateOperation(context, device, listener(LockStateOperation.LockStateListener.class)));
        assertEquals(success("onLockState(Lock)"), events);
        assertEquals(asList(summed(0, 2, 3)), written());
    }

    @Test
    public void lockState2ReadsInMode0() {
        open(0x03, 0x4f, 0);
        // This operation takes its state from a characteristic read rather than from a
        // notification, so nothing is written.
        lock.answerRead(b(1, 0));
        run(new LockStateOperation2(context, device, listener(LockStateOperation2.LockStateListener.class)));
        assertEquals(success("onLockState(KEY_1)"), events);
        assertEquals(asList(), written());
    }

    @Test
    public void resultAsksAgainAfterTheAck() {
        open(0x03, 0x5a, 2);
        // The first answer only acknowledges the request, which makes the operation ask again
        // before the value 0, 7 arrives (read high byte first as 7).
        lock.answer(b(OK));
        lock.answer(b(0, 7));
        run(new ResultOperation(context, device, listener(ResultOperation.ResultListener.class)));
        assertEquals(success("onResultReceived(7)"), events);
        // The second frame is [-94, 1] (0xA2, 1), and it follows the initial [-94, 3].
        assertEquals(asList("[-94, 3]", "[-94, 1]"), written());
        close();
        events.clear();

        // mode 3 asks again through its messages
        open(0x03, 0x85, 3);
        lock.answer(msg(OK));
        // In mode 3 the value comes low byte first, so 7, 0 is also 7.
        lock.answer(msg(7, 0));
        run(new ResultOperation(context, device, listener(ResultOperation.ResultListener.class)));
        assertEquals(success("onResultReceived(7)"), events);
        assertEquals(asList(sent(2, 15, 0), sent(2, 15, 0)), written());
    }

    @Test
    public void versionAndString() {
        open(0x03, 0x5a, 2);
        lock.answerRead("M1".getBytes());
        // The trailing space in "1.0 " is trimmed from the reported firmware version.
        lock.answerRead("1.0 ".getBytes());
        run(new ReadVersionOperation(context, device, listener(ReadVersionOperation.VersionListener.class)));
        DeviceVersionInfo info = (DeviceVersionInfo) last.get("onVersionInfo")[0];
        assertEquals(asList("M1", "1.0"), asList(info.productName, info.firmwareVersion));
        assertEquals(success("onVersionInfo(DeviceVersionInfo)"), events);
        again();
        lock.answerRead("Door".getBytes());
        run(new ReadStringOperation(context, device, listener(ReadStringOperation.StringReadListener.class)));
        assertEquals(success("onStringRead(Door)"), events);
    }

    @Test
    public void keyList() {
        open(0x03, 0x5a, 2);
        // 7 bytes holding 1 key: id 9, flags 0x02 0x00, then 1 + 2 bytes
        lock.answer(b(7, 0, 0, 0, 1, 0));
        lock.answer(b(0, 9, 0x02, 0, 1, 0xAA, 0xBB));
        run(new KeyListOperation(context, device, listener(KeyListOperation.KeyListListener.class)));
        assertEquals(success("onKeyCount(1)", "onKeyInfo(key 9, flags 0200, data 01aabb)"), events);
        assertEquals(asList("[-94, 3]", "[-94, 1]"), written());
    }

    @Test
    public void infoReadCountsThenReadsEachRecord() {
        open(0x03, 0x5a, 2);
        // The count 1 is read low byte first.
        lock.answer(b(1, 0));
        // The record id 0, 5 is read high byte first, as 5, and the next ten bytes are its data.
        lock.answer(b(0, 5, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 0, 0, 0, 0, 0, 0, 0));
        // The name arrives as its own zero-padded 18-byte answer and is cut back to "Anna".
        lock.answer(Arrays.copyOf("Anna".getBytes(), 18));
        lock.answer(b(OK));
        run(new InfoReadOperation(context, device, (short) 3, listener(InfoReadOperation.InfoListener.class)));
        InfoRecord record = (InfoRecord) last.get("onRecordReceived")[0];
        assertEquals(asList((short) 5, "[1, 2, 3, 4, 5, 6, 7, 8, 9, 10]", "Anna"),
                asList(record.id, Arrays.toString(record.data), record.name));
        assertEquals(success("onCountReceived(1)", "onRecordReceived(InfoRecord)"), events);
        String request = summed(32, 7, 4, 0, 3);
        // Every step, whether count, record, name or the final OK, repeats the same request.
        assertEquals(asList(request, request, request, request), written());
        // After the operation completes, the link to the lock is closed.
        assertFalse("released by disconnecting", BleClient.isConnected(MAC));
    }

    @Test
    public void fingerprintKeys() {
        open(0x03, 0x5a, 2);
        // The count 0, 1 is read high byte first, as 1.
        lock.answer(b(0, 1));
        lock.answer(b(0, 7, 1, 3, 0, 5, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        lock.answer(Arrays.copyOf("Thumb".getBytes(), 18));
        lock.answer(b(OK));
        run(new FingerprintKeyOperation(context, device, listener(FingerprintKeyOperation.KeyListener.class)));
        assertEquals(success("onCountReceived(1)",
                "onKeyRead(key 7 Thumb, fingerprints 0..2, mask 5, pending 2, enabled true, marked false)"), events);
        // One [-94, 3] opens the exchange, and each later answer is requested with [-94, 1].
        assertEquals(asList("[-94, 3]", "[-94, 1]", "[-94, 1]", "[-94, 1]"), written());
    }
}

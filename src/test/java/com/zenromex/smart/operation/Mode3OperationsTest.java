/*
 * Checks that each mode 3 operation writes the expected framed messages and turns the fake lock's
 * framed answers into listener events. Every test queues the lock's answers before it runs an
 * operation. It then compares the recorded events and the written frames with what the operation
 * should produce. Payloads too long for one frame go out through sentInChunks, and the lock's 0xC0
 * answers are queued ahead of them.
 */
package com.zenromex.smart.operation;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.zenromex.smart.model.DeviceInfo;
import com.zenromex.smart.operation.BaseOperation.OperationListener;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import app.lock.command.LockOperation;
import app.lock.command.PasswordType;

/** Job 22: the operations that speak only the mode 3 message protocol. */
public class Mode3OperationsTest extends LockTest {

    /**
     * Runs before every test, so every operation here talks to a lock opened in mode 3.
     */
    @Before
    public void openMode3Lock() {
        open(0x03, 0x85, 3);
    }

    /**
     * Gives a plain success or failure listener for the operations that report nothing beyond the
     * outcome.
     */
    private OperationListener listener() {
        return listener(OperationListener.class);
    }

    @Test
    public void rawData() {
        // The raw operation stays open across several sends and ends only when finish() is called,
        // so its events accumulate over the whole test.
        RawDataOperation raw = new RawDataOperation(context, device, listener(RawDataOperation.RawDataListener.class));
        run(raw);
        // This answer reaches the listener as onData([9]) in the final event list.
        lock.answer(msg(9));
        raw.send(b(1, 2));
        idle();
        assertEquals(asList(sent(1, 2)), written());
        // Raw data goes to characteristic 31, whereas the serial-number request below goes to 38.
        assertEquals(asList(lock.uuid(31)), lock.writtenTo);
        // 14 bytes, then 17 in a middle segment: the last one, empty, keeps its trailer
        lock.written.clear();
        // One 0xC0 answer is queued for each segment before the last: two here for the three
        // segments of a 31-byte payload.
        lock.answer(b(0xC0));
        lock.answer(b(0xC0));
        // The payload is filled with the values 1 to 31, so a byte that is dropped, repeated or
        // moved shows up in the comparison.
        byte[] payload = new byte[31];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i + 1);
        raw.send(payload);
        idle();
        assertEquals(sentInChunks(payload), written());
        raw.finish();
        // Only the single answer appears as data, and onComplete comes after finish().
        assertEquals(asList("onStart()", "onData([9])", "onComplete()"), events);
    }

    @Test
    public void serialNumberKeepsTheLastTenCharacters() {
        // The lock answers with twelve characters, and the operation keeps only the final ten,
        // "0123456789".
        lock.answer(msg('A', 'B', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'));
        run(new ReadSerialNumberOperation(context, device, listener(ReadSerialNumberOperation.SerialNumberListener.class)));
        assertEquals(success("onSerialNumber(0123456789)"), events);
        assertEquals(asList(sent(25, 4, 0)), written());
        assertEquals(asList(lock.uuid(38)), lock.writtenTo);
    }

    @Test
    public void pinAndPassword() {
        lock.answer(msg(OK));
        run(new PinOperation(context, device, "123456", listener()));
        assertEquals(success(), events);
        // The PIN goes out as its length, 6, followed by its six ASCII digits.
        assertEquals(asList(sent(0x1f, 2, 3, 0, 0, 8, 8, 6, '1', '2', '3', '4', '5', '6')), written());
        again();
        lock.answer(msg(OK));
        // The password id (short) 1 is written as 0, 1, high byte first, ahead of the length 6 and
        // the digits.
        run(new PasswordOperation(context, device, (short) 1, PasswordType.CommonPWD, LockOperation.Add, "123456", listener()));
        assertEquals(success(), events);
        assertEquals(asList(sent(11, 1, 3, 0x20, 0, 4, 0, 1, 6, '1', '2', '3', '4', '5', '6')), written());
    }

    @Test
    public void timedPassword() {
        // A 26-byte message needs two segments, so a single 0xC0 comes before the final OK.
        lock.answer(b(0xC0));
        lock.answer(msg(OK));
        run(new TimedPasswordOperation(context, device, (short) 0x0102, "123456", (byte) 3, 1_000_000L, 2_000_000L, listener()));
        assertEquals(success(), events);
        // Here 0x0102 becomes 1, 2. The start, 1,000,000 ms, becomes 1000 s = 0x03E8, written low
        // byte first as E8 03 00 00. The end, 2,000,000 ms, becomes 2000 = 0x07D0, written as D0
        // 07 00 00.
        assertEquals(sentInChunks(b(0x1f, 1, 3, 0x20, 0x40, 8, 1, 2, 8, 3, 0xE8, 3, 0, 0, 0xD0, 7, 0, 0, 8, 6,
                '1', '2', '3', '4', '5', '6')), written());
    }

    @Test
    public void readPasswordIn2Parts() {
        // The first reply carries 3 and the name "Bob", zero-padded.
        lock.answer(msg(0, 3, 'B', 'o', 'b', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        // The second reply ends with the digits, which are reported in the same order as 654321.
        lock.answer(msg(0, 0, 0, 0, '6', '5', '4', '3', '2', '1'));
        run(new ReadPasswordOperation(context, device, PasswordType.CommonPWD, listener(ReadPasswordOperation.ResultListener.class)));
        assertEquals(success("onResult(true,3,Bob,654321)"), events);
        // Two requests: the first uses 4 and the follow-up uses 14, one for each reply part.
        assertEquals(asList(sent(11, 4, 0), sent(11, 14, 0)), written());
    }

    @Test
    public void readName() {
        // The first part gives 1, 2 and "Lock". The later all-zero parts add nothing to the name.
        lock.answer(msg(1, 2, 'L', 'o', 'c', 'k', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        lock.answer(msg(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        lock.answer(msg(0, 0));
        lock.answer(msg(OK));
        run(new ReadNameOperation(context, device, listener(ReadNameOperation.NameCallback.class)));
        assertEquals(success("onNameRead(1,2,Lock)"), events);
        // One request is written for each queued answer: 4 first, then 14 three times.
        assertEquals(asList(sent(9, 4, 0), sent(9, 14, 0), sent(9, 14, 0), sent(9, 14, 0)), written());
    }

    @Test
    public void readRecords() {
        // This header is followed by exactly one record, so exactly one onEntry is expected.
        lock.answer(msg(0, 0, 0, 1));
        // The record holds the code "123456", the value 2, and two little-endian second counts, E8
        // 03 = 1000 and D0 07 = 2000, which are reported ×1000 as 1000000 and 2000000.
        lock.answer(msg('1', '2', '3', '4', '5', '6', 0, 2, 0xE8, 3, 0, 0, 0xD0, 7, 0, 0));
        lock.answer(msg(OK));
        run(new ReadRecordsOperation(context, device, listener(ReadRecordsOperation.EntryListener.class)));
        assertEquals(success("onEntry(123456,2,1000000,2000000)"), events);
        // The first request uses 13, and each further read uses 14.
        assertEquals(asList(sent(0x1f, 13, 0), sent(0x1f, 14, 0), sent(0x1f, 14, 0)), written());
    }

    @Test
    public void alarmAndLossMode() {
        lock.answer(msg(OK));
        run(new SetAlarmOperation(context, device, (short) 0x0102, true, listener()));
        assertEquals(success(), events);
        // The alarm id 0x0102 ends the message as 1, 2.
        assertEquals(asList(sent(2, 9, 1, 32, 1, 2)), written());
        again();
        byte[] key = b(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
        // The 20-byte loss-mode message spans two segments, so a single 0xC0 is queued ahead of
        // the reply.
        lock.answer(b(0xC0));
        lock.answer(msg(0, 0));
        run(new SetLossModeOperation(context, device, new DeviceInfo(key, "k", MAC),
                SetLossModeOperation.LossMode.AntiLose, true, listener()));
        assertEquals(success(), events);
        // The expected packet is the header 27, 18, 1, 2 followed by the 16-byte key, 20 bytes in
        // all.
        byte[] packet = Arrays.copyOf(b(27, 18, 1, 2), 20);
        System.arraycopy(key, 0, packet, 4, 16);
        assertEquals(sentInChunks(packet), written());
    }

    @Test
    public void dataReceiveAcknowledgesEachPart() {
        // The header gives the length 5, low byte first, which the parts "open" (4) and "!" (1)
        // add up to.
        lock.answer(msg(0x23, 0x23, 5, 0));
        lock.answer(msg('o', 'p', 'e', 'n'));
        lock.answer(msg('!'));
        lock.answer(msg(OK));
        run(new DataReceiveOperation(context, device, listener(DataReceiveOperation.DataListener.class)));
        // The parts are joined in arrival order: 'o' 'p' 'e' 'n' '!' are 111, 112, 101, 110, 33.
        assertEquals(success("onData([111, 112, 101, 110, 33])"), events);
        // A request with 4 opens and closes the exchange, and a request with 14 follows each data
        // part.
        assertEquals(asList(sent(0x13, 4, 0), sent(0x13, 14, 0), sent(0x13, 14, 0), sent(0x13, 4, 0)), written());
    }

    @Test
    public void controlAndAccount() {
        // Both messages come in one answer, and each becomes its own event: 0xD2 gives onAck and
        // 0xD0, 3 gives onSpeedChanged(3).
        lock.answer(msg(0xD2), msg(0xD0, 3));
        run(new ControlResponseOperation(context, device, listener(SetAccountOperation.ControlListener.class)));
        assertEquals(success("onAck()", "onSpeedChanged(3)"), events);
        // The control-response operation writes only an empty message.
        assertEquals(asList(sent()), written());
        again();
        lock.answer(msg(0xD2), msg(OK));
        run(new SetAccountOperation(context, device, "", "ab", "1234", listener(SetAccountOperation.ControlListener.class)));
        assertEquals(success("onAck()"), events);
        // The strings "ab" and "1234" each go out as a length byte followed by their characters.
        assertEquals(asList(sent(9, 3, 3, 0, 0, 2, 2, 'a', 'b', 4, '1', '2', '3', '4')), written());
    }
}

/*
 * Checks the shared operation machinery: an operation waits in a queue until the one before it
 * finishes, a silent lock fails the operation after 2000 ms, and error bytes from the lock become
 * named exceptions. It also checks that long requests and long replies cross the link in 20-byte
 * segments. Each test opens the fake lock in its own mode, because the error byte and the framing
 * depend on that mode.
 */
package com.zenromex.smart.operation;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.zenromex.smart.operation.BaseOperation.OperationListener;

import org.junit.Test;

/** Job 21: the operation queue, its timeout, chunked messages and the lock's error codes. */
public class QueueJobTest extends LockTest {

    @Test
    public void secondOperationWaitsForTheFirst() {
        open(0x03, 0x5a, 2);
        lock.answer(b(OK));
        // With a null key, the select-key operation writes [3].
        run(new SelectKeyOperation(context, device, null, listener(OperationListener.class)));
        run(new ConfirmOperation(context, device, listener(OperationListener.class)));
        // the confirm is written only once the select key has completed and 50 ms have passed
        assertEquals(asList("[3]"), written());
        lock.answer(b(OK));
        idleFor(50);
        // [-17] is 0xEF, the confirm byte, shown as a signed byte.
        assertEquals(asList("[3]", "[-17]"), written());
        assertEquals(asList("onStart()", "onSuccess()", "onComplete()", "onStart()", "onSuccess()", "onComplete()"), events);
    }

    @Test
    public void operationTimesOut() {
        open(0x03, 0x5a, 2);
        run(new ShortValueOperation(context, device, (short) 1, listener(OperationListener.class)));
        // After 1999 ms with no answer, only onStart has been reported.
        idleFor(1_999);
        assertEquals(asList("onStart()"), events);
        idleFor(1);
        // The next millisecond reaches 2000 ms and fails the operation.
        assertEquals(failure("OperationTimeoutException"), events);
    }

    @Test
    public void lockErrorCodesBecomeExceptions() {
        open(0x03, 0x4f, 0);
        // In mode 0, the answer 0x0C is reported as MotorTimeoutException.
        lock.answer(b(0x0C));
        run(new ReadValueOperation(context, device, listener(ReadValueOperation.ValueReadListener.class)));
        assertEquals(failure("MotorTimeoutException"), events);
        close();
        events.clear();

        open(0x03, 0x5a, 2);
        // In mode 2, the answer 38 is reported as BatteryLowException.
        lock.answer(b(38));
        run(new ReadValueOperation(context, device, listener(ReadValueOperation.ValueReadListener.class)));
        assertEquals(failure("BatteryLowException"), events);
    }

    @Test
    public void longMessagesGoInSegments() {
        open(0x03, 0x85, 3);
        byte[] key = b(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
        lock.answer(b(0xC0));
        // the reply in segments too, judged by its first byte
        lock.answer(b(36, 15, 0, 0, 0, OK, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), b(38, 1, 0, 0));
        // The auth message is 29, 18, 1, 2 followed by the 16-byte key, which makes the 20 bytes
        // sent.
        run(new AuthOperation2(context, device, new com.zenromex.smart.model.DeviceInfo(key, "k", MAC), true,
                listener(OperationListener.class)));
        assertEquals(success(), events);
        // 20 bytes: a first segment with the length and 14 bytes, then a last one with 6
        assertEquals(asList("[36, 20, 0, 0, 0, 29, 18, 1, 2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, -15]",
                "[38, 6, 0, 11, 12, 13, 14, 15, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -15]"), written());
        again();
        // and a long answer arrives the same way, each segment passed on as it comes
        lock.answer(b(36, 20, 0, 0, 0, 0, 4, 'F', 'r', 'o', 'n', 't', ' ', 'd', 'o', 'o', 'r', ' ', 'e'),
                b(38, 6, 0, 'n', 't', 'r', 'y', '!', '!'));
        lock.answer();
        lock.answer(msg(OK));
        run(new EntryManageOperation(context, device, app.lock.command.LockOperation.Query, (short) 0,
                listener(EntryManageOperation.EntryListener.class)));
        assertEquals(success("onEntriesRead(4,Front door entry!!,[])"), events);
        assertEquals(asList(sent(0x0C, 0x0D, 0), sent(0x0C, 0x0E, 0), sent(0x0C, 0x0E, 0)), written());
    }
}

/*
 * Checks the operations that write one setting in mode 0 or mode 2 and complete when the lock
 * answers. check runs an operation and asserts both a plain success and the exact frames written.
 * SetValueOperation is checked directly because its listener receives a value instead of a plain
 * success. Some cases show which answers from the lock count as done and which make the operation
 * wait.
 */
package com.zenromex.smart.operation;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.zenromex.smart.model.DeviceInfo;
import com.zenromex.smart.operation.BaseOperation.OperationListener;

import org.junit.Test;

import app.lock.command.LockOperation;
import app.lock.command.LockType;

/** Job 22: operations that write one setting and wait for the lock's yes (modes 0 and 2). */
public class SettingOperationsTest extends LockTest {

    private OperationListener listener() {
        return listener(OperationListener.class);
    }

    /**
     * The expected frames are listed in the order they are written, and written() must match the
     * list exactly.
     */
    private void check(BaseOperation operation, String... frames) {
        run(operation);
        assertEquals(success(), events);
        assertEquals(asList(frames), written());
    }

    @Test
    public void shortValueAndParamSet() {
        open(0x03, 0x5a, 2);
        lock.answer(b(OK));
        // The short 0x0102 appears in the frame as 1, 2, high byte first.
        check(new ShortValueOperation(context, device, (short) 0x0102, listener()), summed(32, 7, 2, 1, 2));
        again();
        lock.answer(b(OK));
        check(new ParamSetOperation(context, device, 0x1234, listener()), "[52, 0]");
    }

    @Test
    public void setMode() {
        open(0x03, 0x5a, 2);
        lock.answer(b(OK));
        check(new SetModeOperation(context, device, (short) 5, true, listener()), summed(-96, 2, 3, 0, 5, 2, 1));
    }

    @Test
    public void setValueReportsTheLocksValue() {
        open(0x03, 0x5a, 2);
        DeviceInfo key = new DeviceInfo(new byte[16], "k", MAC);
        // The key id 0x0102 is carried into the request as 1, 2.
        key.setKeyId((short) 0x0102);
        // The answer 0, 42 is reported as the value 42, read high byte first.
        lock.answer(b(0, 42));
        run(new SetValueOperation(context, device, key, listener(SetValueOperation.ValueCallback.class)));
        assertEquals(success("onValue(42)"), events);
        assertEquals(asList(summed(32, 5, 4, 1, 2)), written());
    }

    @Test
    public void name() {
        open(0x03, 0x5a, 2);
        lock.answer(b(OK));
        // "Front" is written as ASCII and padded with zeros to 15 bytes.
        check(new NameOperation(context, device, "Front", listener()), "[70, 114, 111, 110, 116, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]");
    }

    @Test
    public void connectionParam() {
        open(0x03, 0x5a, 2);
        lock.answer(b(OK));
        check(new ConnectionParamOperation(context, device, (short) 0x10, (short) 0x20, listener()),
                summed(96, 5, 2, 0, 16, 0, 0, 32));
    }

    @Test
    public void selectKeyAndConfirm() {
        open(0x03, 0x5a, 2);
        lock.answer(b(OK));
        // With KEY_2 the frame is [2], whereas a null key writes [3].
        check(new SelectKeyOperation(context, device, LockType.KEY_2, listener()), "[2]");
        again();
        // The answer 14 also completes the confirm as a success.
        lock.answer(b(14));
        check(new ConfirmOperation(context, device, listener()), "[-17]");
    }

    @Test
    public void activateAndActivationWaitPastInProgress() {
        open(0x03, 0x5a, 2);
        // The answer 3 does not finish the operation. Only the next answer, 14 here and OK below,
        // finishes it.
        lock.answer(b(3), b(14));
        check(new ActivateOperation(context, device, listener()), "[1]");
        again();
        lock.answer(b(3), b(OK));
        check(new ActivationOperation(context, device, listener()), "[3]");
    }

    @Test
    public void authAsksForTheChannelAfterTheLocksAck() {
        open(0x03, 0x4f, 0);
        // Two OK answers are needed, one for each of the two 20-byte writes.
        lock.answer(b(OK));
        lock.answer(b(OK));
        check(new AuthOperation(context, device, (short) 0x0102, listener()),
                "[4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]",
                "[4, 1, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]");
    }

    @Test
    public void passwordLogin() {
        open(0x03, 0x5a, 2);
        lock.answer(b(OK));
        // The password travels as its length, 5, then its four characters, after the byte for the
        // Login operation.
        check(new PasswordOperation2(context, device, LockOperation.Login, "1234".getBytes(), listener()),
                summed(1, 1, 5, '1', '2', '3', '4'));
    }

    @Test
    public void timeSyncScramblesTheLocksCounter() {
        open(0x0B, 0x5a, 2);
        // Six zero bytes give the counter 0.
        lock.answerRead(new byte[6]);
        lock.answer(b(OK));
        // counter 0 scrambles to 0xff75; 1000 s little-endian
        check(new TimeSyncOperation(context, device, 1_000_000L, listener()), "[117, -1, -24, 3, 0, 0]");
    }
}

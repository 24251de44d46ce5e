/*
 * Runs LogQueryOperation with FakeLock answering scripted log data, then checks the record types
 * and actions along with the requests written. In modes 0 and 2, stream() sends 19 data bytes plus
 * their sum per frame and 0xEF ends a channel; in mode 3 the answers are msg() frames. read()
 * picks the onLogRead records out of events and calls by shared index.
 */
package com.zenromex.smart.operation;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.zenromex.smart.model.log.DoorRecord;
import com.zenromex.smart.model.log.KeyManageRecord;
import com.zenromex.smart.model.log.SpecialEventRecord;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 22: LogQueryOperation reads the log records of each kind, in each of its three forms. */
public class LogQueryTest extends LockTest {

    /** Answers the app's requests with this stream of log data: 19 bytes and their sum at a time. */
    private void stream(int... bytes) {
        for (int at = 0; at < bytes.length; at += 19) {
            // The last part may be shorter: 37 values make frames of 20 and 19 bytes.
            int[] part = Arrays.copyOfRange(bytes, at, Math.min(at + 19, bytes.length));
            byte[] frame = Arrays.copyOf(b(part), part.length + 1);
            for (int value : part) frame[part.length] += (byte) value;
            lock.answer(frame);
        }
    }

    private List<String> read() {
        run(new LogQueryOperation(context, device, listener(LogQueryOperation.LogQueryListener.class)));
        List<String> records = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            // events and calls share indexes, so calls.get(i) holds the arguments of the onLogRead
            // call at i.
            if (!events.get(i).startsWith("onLogRead")) continue;
            Object record = calls.get(i)[0];
            String kind = record.getClass().getSimpleName();
            if (record instanceof DoorRecord) kind += " " + ((DoorRecord) record).getAction();
            if (record instanceof KeyManageRecord) kind += " " + ((KeyManageRecord) record).getAction();
            if (record instanceof SpecialEventRecord) kind += " " + ((SpecialEventRecord) record).getSpecialEvent();
            records.add(kind);
        }
        assertEquals(asList("onSuccess()", "onComplete()"), events.subList(events.size() - 2, events.size()));
        return records;
    }

    private static int[] named(String name, int... rest) {
        int[] record = new int[18 + rest.length];
        // Name characters fill the front of the 18-slot field and zeros the rest, then the
        // remaining values follow from slot 18.
        for (int i = 0; i < name.length(); i++) record[i] = name.charAt(i);
        System.arraycopy(rest, 0, record, 18, rest.length);
        return record;
    }

    private static int[] concat(int[]... parts) {
        int[] all = new int[0];
        for (int[] part : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }

    private void twoChannels(String doorAction) {
        int[] date = {0x07, 0xE8, 1, 2, 3, 4, 5};
        // Byte 3 of each header matches the number of bytes after it: 20 + 7 + 2 = 29 here, and 20
        // + 18 + 7 + 2 = 47 below.
        stream(concat(new int[]{0, 0, 0, 29, 0, 0}, named("Ann", 1, 1), date, new int[]{'#', '#'}));
        lock.answer(b(0xEF));
        stream(concat(new int[]{0, 0, 0, 47, 0, 0}, named("Ann", 1, 1), named("Bob"), date, new int[]{'#', '#'}));
        lock.answer(b(0xEF));
        assertEquals(asList("DoorEventRecord " + doorAction, "KeyManageEntry Add"), read());
    }

    @Test
    public void doorEventsThenKeyManagementOnTheSecondChannel() {
        open(0x03, 0x5a, 2);
        twoChannels("Lock");
        // There is one request per answer: 37 values make two frames, plus 0xEF, for three; then
        // 53 values make three frames, plus 0xEF, for four.
        assertEquals(asList("[-96, 3]", "[-96, 1]", "[-96, 1]", "[-95, 3]", "[-95, 1]", "[-95, 1]", "[-95, 1]"), written());
        close();
        events.clear();
        calls.clear();

        // mode 0 too starts the second channel with its own header
        open(0x03, 0x4f, 0);
        // The same bytes decode to Unlock here, where mode 2 gave Lock.
        twoChannels("Unlock");
        assertEquals(asList("[5]", "[1]", "[1]", "[5]", "[1]", "[1]", "[1]"), written());
        assertEquals(asList(lock.uuid(17), lock.uuid(17), lock.uuid(17), lock.uuid(18), lock.uuid(18), lock.uuid(18),
                lock.uuid(18)), lock.writtenTo);
    }

    @Test
    public void flagRecordsWithTheNewFunction() {
        open(0x0B, 0x5a, 2);
        // These 26 values are a six-byte header whose byte 3, 20, matches the 20 record bytes
        // after it, and they are sent as frames of 20 and 8 bytes.
        stream(0, 0, 0, 20, 0, 0, 0x08, 0, 1, '#', '#', 0x04, 0, 2, '#', '#', 0, 0x08, 20, 0, '#', '#', 0, 0x02, '#', '#');
        lock.answer(b(0xEF));
        assertEquals(asList("DoorEntryRecord Lock", "ManagementRecord Delete", "SpecialEventRecord BreakIn", "OtherRecord"),
                read());
        // Two data frames plus the 0xEF answer match the three requests.
        assertEquals(asList("[-89, 3]", "[-89, 1]", "[-89, 1]"), written());
    }

    @Test
    public void lengthPrefixedRecordsInMode3() {
        open(0x03, 0x85, 3);
        lock.answer(msg(17, 0, 0, 0, 0, 0, 1, 0x04, 1, '#', '#', 1, 0x04, 0x12, '#', '#', 2));
        lock.answer(msg(0, 0x08, 20, 0, '#', '#'));
        lock.answer(msg(0xEF));
        assertEquals(asList("ManagementRecord Add", "DoorEntryRecord Unlock", "SpecialEventRecord BreakIn"), read());
        // Three msg() answers match three requests, each a single-frame mode 3 message in the form
        // sent() builds.
        assertEquals(asList(sent(18, 13, 0), sent(18, 14, 0), sent(18, 14, 0)), written());
    }
}

/*
 * Checks that BaseLogRecord.createRecord refuses a door record carrying one byte more than its
 * header allows. The record is built from a three-byte header, an 18-byte name and a 4-byte
 * little-endian time.
 */
package com.zenromex.smart.model.log;

import static org.junit.Assert.assertNull;

import app.util.ByteUtils;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseLogRecordTest {
    private static final int SECONDS = 1_600_000_000;

    /** Flag-pair form: createRecord takes it only at ProfileChecker's length plus the two flags. */
    @Test
    public void recordLongerThanItsFlagsSayIsNotParsed() {
        byte[] door = join(0x68, 0x00, 0x02, name("Bob"), time());
        // Three header bytes, 18 name bytes and 4 time bytes make 25, and the copy appends one
        // zero byte to make 26.
        byte[] tooLong = Arrays.copyOf(door, door.length + 1);
        assertNull(BaseLogRecord.createRecord(tooLong[0], tooLong[1], tooLong));
    }

    private static byte[] time() {
        return ByteUtils.intToLittleEndianBytes(SECONDS);
    }

    private static byte[] name(String name) {
        // copyOf pads a shorter name with zero bytes and cuts a longer one to 18.
        return Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 18);
    }

    private static byte[] join(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof byte[]) out.write((byte[]) part, 0, ((byte[]) part).length);
            else out.write((Integer) part);
        }
        return out.toByteArray();
    }
}

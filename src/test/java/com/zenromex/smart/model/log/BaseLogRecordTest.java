package com.zenromex.smart.model.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.util.ByteUtils;
import com.zenromex.smart.profiles.ProfileChecker;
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
    public void flagPairRecordsParseByTheirFlags() {
        // subtype, user type, key action, key name, time, key block; sub-flag: extra byte
        byte[] management = join(0xD7, 0x01, 0x01, 0x02, 0x02, name("Alice"), time(),
                0x00, 0x05, new byte[8], 0x7A);
        ManagementRecord m = (ManagementRecord) BaseLogRecord.createRecord(management[0], management[1], management);
        assertEquals(RecordSubtype.Control, m.getSubtype());
        assertEquals(UserType.MagicKey, m.getUserType());
        assertEquals(KeyAction.Delete, m.getAction());
        assertEquals("Alice", m.getUserName());
        assertEquals(SECONDS * 1000L, m.getTime());
        assertEquals(5, m.getKeyIndex());
        assertTrue(m.isAlertFlag());

        byte[] door = join(0x68, 0x00, 0x02, name("Bob"), time());
        DoorEntryRecord d = (DoorEntryRecord) BaseLogRecord.createRecord(door[0], door[1], door);
        assertEquals(DoorAction.Unlock, d.getAction());
        assertEquals("Bob", d.getName());
        assertEquals(SECONDS * 1000L, d.getTime());

        byte[] special = join(0x40, 0x0C, time(), new byte[18], 20, 0);
        SpecialEventRecord s = (SpecialEventRecord) BaseLogRecord.createRecord(special[0], special[1], special);
        assertEquals(SpecialEvent.BreakIn, s.getSpecialEvent());

        byte[] other = join(0x40, 0x02, time());
        assertTrue(BaseLogRecord.createRecord(other[0], other[1], other) instanceof OtherRecord);

        byte[] tooLong = Arrays.copyOf(door, door.length + 1);
        assertNull(BaseLogRecord.createRecord(tooLong[0], tooLong[1], tooLong));
    }

    /** Length-prefixed form (mode 3): LogQueryOperation cuts each frame by ProfileChecker.getLength. */
    @Test
    public void lengthPrefixedRecordsSplitByActionByte() {
        byte[] lock = join(2, 0x44, 0x00, 0x11, time());
        assertEquals(lock.length, ProfileChecker.getLength(lock[1], lock[2]) + 3);
        DoorEntryRecord d = (DoorEntryRecord) BaseLogRecord.parseRecord(lock);
        assertEquals(DoorAction.Lock, d.getAction());
        assertEquals(SECONDS * 1000L, d.getTime());

        ManagementRecord m = (ManagementRecord) BaseLogRecord.parseRecord(join(2, 0x44, 0x00, 0x01, time()));
        assertEquals(KeyAction.Add, m.getAction());

        byte[] special = join(2, 0x00, 0x08, 27, 0);
        assertEquals(special.length, ProfileChecker.getLength(special[1], special[2]) + 3);
        assertEquals(SpecialEvent.KeyUnlock, ((SpecialEventRecord) BaseLogRecord.parseRecord(special)).getSpecialEvent());

        // A one-byte flag block has no sub-flags.
        byte[] unlock = join(1, 0x44, 0x12, time());
        assertEquals(unlock.length, ProfileChecker.getLength(unlock[1], (byte) 0) + 2);
        assertEquals(DoorAction.Unlock, ((DoorEntryRecord) BaseLogRecord.parseRecord(unlock)).getAction());
    }

    private static byte[] time() {
        return ByteUtils.intToLittleEndianBytes(SECONDS);
    }

    private static byte[] name(String name) {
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

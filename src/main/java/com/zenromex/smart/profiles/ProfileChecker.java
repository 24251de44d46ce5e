/*
 * Static helpers that classify single reply bytes from a lock and size variable-length records.
 * Each is* method compares one byte with a fixed constant. The two length methods add up field
 * sizes selected by bits in flag bytes, which tells a parser how many bytes follow a header.
 */
package com.zenromex.smart.profiles;

/**
 * Reply bytes and field lengths of the lock protocol.
 */
public class ProfileChecker {
    private static final byte SUCCESS = 0x0E;
    private static final byte FAILURE = 0x0F;
    private static final byte NEXT_CHUNK = (byte) 0xC0;
    private static final byte END = (byte) 0xEF;

    /**
     * Sizes of the optional log-record fields, by flag bit: subtype, operation object, key
     * action, door action, key name, operator name, time, key index with key data.
     */
    private static final int[] FIELD_SIZES = {1, 1, 1, 1, 18, 18, 4, 10};
    /**
     * By sub-flag bit: extra byte, none (other record), 18 skipped bytes, special-event code.
     */
    private static final int[] SUB_FIELD_SIZES = {1, 0, 18, 2, 0, 0, 0, 0};

    public static boolean isSuccess(byte code) {
        return code == SUCCESS;
    }

    /**
     * The lock acknowledges with the same byte the app acknowledges its data with
     * (DataReceiveOperation, ReadRecordsOperation).
     */
    public static boolean isAck(byte code) {
        return code == SUCCESS;
    }

    /**
     * The lock asks for the next chunk of a long write.
     */
    public static boolean isContinue(byte code) {
        return code == NEXT_CHUNK;
    }

    public static boolean isError(byte code) {
        return code == FAILURE;
    }

    /**
     * End of a log transfer, the byte that also closes each log frame.
     */
    public static boolean isEndCode(byte code) {
        return code == END;
    }

    /**
     * Total size of the optional fields that the two flag bytes select.
     */
    public static int getLength(byte flags, byte subFlags) {
        int length = 0;
        for (int bit = 0; bit < 8; bit++) {
            // Each bit is tested separately in both bytes. Shifting a negative byte sign-extends
            // it, but only bits 0 to 7 are read, so 0x80 still counts. Example: flags 0x41 (bits 0
            // and 6) add 1 + 4, and sub-flags 0x08 (bit 3) add 2, for a total of 7.
            if ((flags >> bit & 1) == 1) length += FIELD_SIZES[bit];
            if ((subFlags >> bit & 1) == 1) length += SUB_FIELD_SIZES[bit];
        }
        return length;
    }

    /**
     * Size of a key payload after its header: key 16 (0x40), slot 2 (0x20), name 18 (0x10) and
     * template index 3 (0x04 or 0x02) by key type, and permission with validity 10 by the 0x40
     * property. The high bit of the key type adds nothing.
     */
    public static int getKeyDataLength(byte keyType, byte keyProperty) {
        int length = 0;
        if ((keyType & 0x40) != 0) length += 16;
        if ((keyType & 0x20) != 0) length += 2;
        if ((keyType & 0x10) != 0) length += 18;
        // Either template bit adds 3, and only once: 0x02, 0x04 and 0x06 all give 3. Example: key
        // type 0x74 gives 16 + 2 + 18 + 3 = 39, and property 0x40 adds 10, for 49.
        if ((keyType & 0x06) != 0) length += 3;
        if ((keyProperty & 0x40) != 0) length += 10;
        return length;
    }
}

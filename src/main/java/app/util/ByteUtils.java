/*
 * Converts between bytes and the numbers, strings, timestamps and hex or MAC text found in binary
 * payloads. Multi-byte values are built from bytes masked with 255 so sign extension cannot leak
 * into higher bits. Several methods return null, -1 or an all-zero array for null, empty or
 * wrongly sized input instead of throwing.
 */
package app.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;

public class ByteUtils {

    /**
     * Converts milliseconds to whole seconds and keeps the low 32 bits, least significant byte
     * first; 1000 ms gives {1, 0, 0, 0}.
     */
    public static byte[] longSecondsToBytes(long millis) {
        long seconds = millis / 1000;
        byte[] array = new byte[4];
        array[3] = (byte) ((seconds >> 24) & 0xFF);
        array[2] = (byte) ((seconds >> 16) & 0xFF);
        array[1] = (byte) ((seconds >> 8) & 0xFF);
        array[0] = (byte) (seconds & 0xFF);
        return array;
    }

    /**
     * The last byte must equal checksum of all bytes before it: {1, 2, 3} passes since 1 + 2 = 3;
     * a lone byte passes only if it is zero.
     */
    public static boolean isChecksumValid(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return false;
        } else {
            byte checksum = checksum(bytes, bytes.length - 1);
            return checksum == bytes[bytes.length - 1];
        }
    }

    /**
     * High byte shifted left 8 plus the unsigned low byte; 0x12, 0x34 gives 0x1234, and the cast
     * to 16 bits drops any sign extension.
     */
    public static char combineToChar(byte highByte, byte lowByte) {
        return (char) ((highByte << 8) + (lowByte & 255));
    }

    public static short combineToShort(byte highByte, byte lowByte) {
        return (short) ((highByte << 8) + (lowByte & 255));
    }

    /**
     * Each byte widens to char with sign extension, so negative bytes become chars 0xFF80 to
     * 0xFFFF.
     */
    public static String bytesToCharString(byte[] bytes) {
        String str = "";

        for (byte b : bytes) {
            str += (char) b;
        }

        return str;
    }

    /**
     * Writes each byte as 0 to 255 followed by a comma and space, so {1, -1} gives "1, 255, " with
     * the separator after the last value too.
     */
    public static String bytesToUnsignedCsv(byte[] bytes) {
        String str = "";

        for (byte b : bytes) {
            str += b & 255;
            str += ", ";
        }

        return str;
    }

    /**
     * Lower-case two-digit hex per byte; Formatter treats a negative byte as unsigned, so -1 gives
     * "ff".
     */
    public static String bytesToHexString(byte[] bytes) {
        String str = "";

        for (byte b : bytes) {
            str += String.format("%02x", b);
        }

        return str;
    }

    /**
     * Reads four bytes from index, lowest first; index + 3 must lie inside the array or it throws.
     * {1, 0, 0, 0} gives 1.
     */
    public static int readLittleEndianInt(byte[] payload, int index) {
        return (payload[index] & 255) | (payload[index + 1] & 255) << 8 | (payload[index + 2] & 255) << 16 | (payload[index + 3] & 255) << 24;
    }

    public static int readBigEndianInt(byte[] payload, int index) {
        return (payload[index] & 255) << 24 | (payload[index + 1] & 255) << 16 | (payload[index + 2] & 255) << 8 | (payload[index + 3] & 255);
    }

    /**
     * Appends "xx:" per byte, then drops the last colon and upper-cases, so {0x0a, 0xff} gives
     * "0A:FF"; an empty array gives an empty string.
     */
    public static String bytesToColonHex(byte[] data) {
        String str = "";
        int len = data.length;

        StringBuilder strBuilder;
        for (int i = 0; i < len; ++i) {
            byte b = data[i];
            strBuilder = new StringBuilder();
            strBuilder.append(str);
            strBuilder.append(String.format("%02x", b));
            strBuilder.append(":");
            str = strBuilder.toString();
        }

        if (str.length() > 1) {
            str = str.substring(0, str.length() - 1).toUpperCase();
        } else {
            str = str.toUpperCase();
        }

        return str;
    }

    public static String bytesToUtf8String(byte[] bytes) {
        return bytes != null && bytes.length != 0 ? new String(bytes, Charset.forName("UTF-8")) : null;
    }

    public static String bytesToUtf8String(byte[] bytes, int offset, int length) {
        return bytes != null && bytes.length != 0 ? new String(bytes, offset, length, Charset.forName("UTF-8")) : null;
    }

    /**
     * Expects exactly seven bytes: big-endian year, 1-based month, day, hour, minute, second, read
     * in UTC. Month drops by one for Calendar, whose default leniency rolls out-of-range fields
     * over. Any other length gives -1.
     */
    public static long parseDateTime7(byte[] bytes) {
        if (bytes != null && bytes.length == 7) {
            short year = ByteUtils.combineToShort(bytes[0], bytes[1]);
            byte month = bytes[2];
            byte day = bytes[3];
            byte hour = bytes[4];
            byte minute = bytes[5];
            byte second = bytes[6];
            Calendar gmtCal = Calendar.getInstance();
            gmtCal.setTimeZone(TimeZone.getTimeZone("UTC"));
            gmtCal.set(year, month - 1, day, hour, minute, second);
            gmtCal.set(Calendar.MILLISECOND, 0);
            return gmtCal.getTimeInMillis();
        } else {
            return -1L;
        }
    }

    /**
     * Same layout read from index, but in the default time zone, so equal bytes can give a
     * different instant than parseDateTime7.
     */
    public static long parseDateTime7At(byte[] payload, int index) {
        if (payload != null && payload.length >= 7 && payload.length - index >= 7) {
            short year = ByteUtils.combineToShort(payload[index], payload[index + 1]);
            byte month = payload[index + 2];
            byte day = payload[index + 3];
            byte hour = payload[index + 4];
            byte minute = payload[index + 5];
            byte second = payload[index + 6];
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month - 1, day, hour, minute, second);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTimeInMillis();
        } else {
            return -1L;
        }
    }

    /**
     * Position in the upper-case digit string; any other character yields -1.
     */
    private static byte hexCharToNibble(char hexChar) {
        return (byte) ("0123456789ABCDEF".indexOf(hexChar));
    }

    /**
     * Adds the first length bytes as 0 to 255 and keeps the low 8 bits: 0xFF + 0x02 = 257 gives
     * 0x01.
     */
    public static byte checksum(byte[] bytes, int length) {
        int result = 0;

        for (int i = 0; i < length; ++i) {
            result += (bytes[i] & 255);
        }

        return lowByte((short) result);
    }

    /**
     * Hashes the string's bytes in the platform default charset into 16 bytes; null only if MD5 is
     * unavailable.
     */
    public static byte[] md5Digest(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Upper-cases first so lower-case digits match hexCharToNibble. Each pair becomes one byte and
     * an odd trailing digit is ignored: "0aFF" gives {0x0A, 0xFF}.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex != null && !hex.equals("")) {
            hex = hex.toUpperCase();
            int length = hex.length() / 2;
            char[] hexChars = hex.toCharArray();
            byte[] bytes = new byte[length];

            for (int i = 0; i < length; ++i) {
                int charIndex = i * 2;
                bytes[i] = (byte) (hexCharToNibble(hexChars[charIndex]) << 4 | hexCharToNibble(hexChars[charIndex + 1]));
            }

            return bytes;
        } else {
            return null;
        }
    }

    public static short swapBytes(short input) {
        byte highByte = highByte(input);
        byte lowByte = lowByte(input);
        return combineToShort(lowByte, highByte);
    }

    public static byte highByte(short input) {
        return (byte) (input >> 8);
    }

    /**
     * Least significant byte first: 0x01020304 gives {4, 3, 2, 1}.
     */
    public static byte[] intToLittleEndianBytes(int value) {
        return new byte[]{(byte) (value & 255), (byte) (value >> 8 & 255), (byte) (value >> 16 & 255), (byte) (value >> 24 & 255)};
    }

    /**
     * Keeps only the low 8 bits of each value, so 255 becomes -1 and 256 becomes 0.
     */
    public static byte[] intArrayToBytes(int[] values) {
        if (values == null) {
            return null;
        } else {
            byte[] bytes = new byte[values.length];

            for (int i = 0; i < values.length; ++i) {
                bytes[i] = (byte) values[i];
            }

            return bytes;
        }
    }

    public static byte lowByte(short input) {
        return (byte) (input & 255);
    }

    /**
     * Expects eight two-digit hex pairs with one separator between them, 23 characters; the loop
     * reads two characters then skips the separator. Other lengths return zeros; a non-hex pair
     * makes Integer.decode throw NumberFormatException.
     */
    public static byte[] macStringToBytes8(String mac) {
        byte[] bytes = new byte[8];
        if (mac.length() != 23) {
            return bytes;
        } else {
            int index = 0;

            for (int i = 0; i < bytes.length; ++i) {
                bytes[i] = (byte) Integer.decode("0x" + mac.substring(index, ++index) + mac.substring(index, ++index)).intValue();
                ++index;
            }

            return bytes;
        }
    }

    /**
     * The six-pair form: 17 characters, parsed the same way.
     */
    public static byte[] macStringToBytes6(String mac) {
        byte[] bytes = new byte[6];
        if (mac.length() != 17) {
            return bytes;
        } else {
            int index = 0;

            for (int i = 0; i < bytes.length; ++i) {
                bytes[i] = (byte) Integer.decode("0x" + mac.substring(index, ++index) + mac.substring(index, ++index)).intValue();
                ++index;
            }

            return bytes;
        }
    }

    /**
     * Four lower-case hex digits, high byte first: 0x0A0B gives "0a0b".
     */
    public static String shortToHexString(short value) {
        byte highByte = highByte(value);
        byte lowByte = lowByte(value);
        String returnValue = String.format("%02x", highByte);
        returnValue = returnValue + String.format("%02x", lowByte);
        return returnValue;
    }

    /**
     * Null or empty text gives null, not an empty array.
     */
    public static byte[] getUtf8Bytes(String data) {
        return data != null && !data.isEmpty() ? data.getBytes(Charset.forName("UTF-8")) : null;
    }

    public static byte[] getBytesWithCharset(String data, Charset charset) {
        return data != null && !data.isEmpty() ? data.getBytes(charset) : null;
    }
}

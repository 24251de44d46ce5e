/*
 * FakeLock builds every service and characteristic UUID through getUUIDString, so its services
 * carry the same UUIDs the shadowed Profile hands to the code under test.
 */
package stubs;

import app.util.ByteUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the lock SDK's native library "uuid-service": a Robolectric shadow of the native
 * methods of com.zenromex.smart.profiles.Profile that something calls. Its values are made up, not
 * the library's: each (service, type) pair gets a UUID built from the two numbers, and the
 * checksums are plain byte sums. Profile's static System.loadLibrary is skipped.
 */
@Implements(className = "com.zenromex.smart.profiles.Profile", isInAndroidSdk = false)
public class ShadowProfile {

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    @Implementation
    public static String getUUIDString(int service, int type) {
        return String.format("%08x-%04x-4000-8000-00000000000a", service, type);
    }

    /** Sum of the two bytes of challenge. */
    @Implementation
    public static byte checksum(char challenge) {
        return (byte) ((challenge >> 8) + challenge);
    }

    /** The flag's low byte, the data, then their sum. */
    @Implementation
    public static byte[] checksumNew(short deviceFlag, byte[] data) {
        byte[] out = new byte[data.length + 2];
        out[0] = (byte) deviceFlag;
        System.arraycopy(data, 0, out, 1, data.length);
        out[out.length - 1] = ByteUtils.checksum(out, out.length - 1);
        return out;
    }

    /** The data, then its sum. */
    @Implementation
    public static byte[] checksumNew2(byte[] data) {
        byte[] out = new byte[data.length + 1];
        System.arraycopy(data, 0, out, 0, data.length);
        out[data.length] = ByteUtils.checksum(data, data.length);
        return out;
    }
}

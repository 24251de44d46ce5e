/*
 * Checks that ReactJsonUtils turns a JSON object into a React Native map whose nested maps, arrays
 * and mixed values read back through RN's readers. It also checks its SHA-1 and HMAC-SHA1 helpers
 * against fixed hex digests.
 */
package welnelin.iot.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReactJsonUtilsTest {
    @Test
    public void nestedJsonReadsBackFromRnMap() throws Exception {
        ReadableMap map = ReactJsonUtils.toWritableMap(new JSONObject(
                "{\"name\":\"Door\",\"keyid\":7,\"level\":2.5,\"on\":true,"
                        + "\"lock\":{\"mac\":\"AA:BB\",\"list\":[3,\"x\",false,0.25,{\"k\":\"v\"},[9]]}}"));
        assertEquals("Door", map.getString("name"));
        // 7 is typed Number and still reads back as the int 7 through getInt.
        assertEquals(ReadableType.Number, map.getType("keyid"));
        assertEquals(7, map.getInt("keyid"));
        // A delta of 0 demands an exact match, which 2.5 and 0.25 allow because both are exact in
        // binary floating point.
        assertEquals(2.5, map.getDouble("level"), 0);
        assertTrue(map.getBoolean("on"));
        ReadableMap lock = map.getMap("lock");
        assertEquals("AA:BB", lock.getString("mac"));
        ReadableArray list = lock.getArray("list");
        // The mixed list keeps all six entries, in order, whatever their types.
        assertEquals(6, list.size());
        assertEquals(3, list.getInt(0));
        assertEquals("x", list.getString(1));
        assertFalse(list.getBoolean(2));
        assertEquals(0.25, list.getDouble(3), 0);
        assertEquals("v", list.getMap(4).getString("k"));
        assertEquals(9, list.getArray(5).getInt(0));
    }

    @Test
    public void digestsMatchStandardValues() throws Exception {
        // Expected values are 40 lowercase hex characters, the hex form of a 20-byte SHA-1 result.
        assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9",
                ReactJsonUtils.hmacSha1("The quick brown fox jumps over the lazy dog", "key"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", ReactJsonUtils.sha1Hex("abc"));
    }
}

/*
 * Converts React Native bridge maps and arrays to org.json objects and back, recursing into nested
 * maps and arrays. It also computes hex-encoded SHA-1 and HMAC-SHA1 digests of strings. The
 * private Readable-to-JSON pair call each other for nesting, and so do the public JSON-to-Writable
 * pair. Numbers read from the bridge always become doubles, while values read from JSON stay int
 * or double according to their Integer or Double type.
 */
package welnelin.iot.home;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.security.MessageDigest;
import java.security.SignatureException;
import java.util.Iterator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReactJsonUtils {

    /**
     * Formats each byte as two lowercase hex digits, read as unsigned: {0x0a, -1} gives "0aff"; an
     * empty array gives an empty string.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder() ;
        for (byte b: bytes) {
            sb.append(String.format("%02x", b)) ;
        }
        return sb.toString();
    }

    private static JSONArray toJsonArray(ReadableArray readableArray)
            throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < readableArray.size(); i++) {
            ReadableType type = readableArray.getType(i);
            // Null elements are skipped rather than stored, so later elements move down: [1, null,
            // 2] becomes [1.0, 2.0]. Numbers are always read as doubles.
            switch(type) {
                case Null:
                    break;
                case Boolean:
                    array.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    array.put(readableArray.getDouble(i));
                    break;
                case String:
                    array.put(readableArray.getString(i));
                    break;
                case Map:
                    array.put(ReactJsonUtils.toJsonObject(readableArray.getMap(i)));
                    break;
                case Array:
                    array.put(ReactJsonUtils.toJsonArray(readableArray.getArray(i)));
                    break;
            }
        }
        return array;
    }

    public static WritableArray toWritableArray(JSONArray array)
            throws JSONException {
        WritableArray writableArray = new WritableNativeArray();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONObject) {
                writableArray.pushMap(ReactJsonUtils.toWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                writableArray.pushArray(ReactJsonUtils.toWritableArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                writableArray.pushBoolean((Boolean)value);
            } else if (value instanceof Integer) {
                writableArray.pushInt((Integer)value);
            } else if (value instanceof Double) {
                writableArray.pushDouble((Double)value);
            } else if (value instanceof String) {
                writableArray.pushString((String)value);
            } else {
                // Any other value, such as a Long or JSONObject.NULL, is pushed as its toString
                // text.
                writableArray.pushString(value.toString());
            }
        }
        return writableArray;
    }

    public static WritableMap toWritableMap(JSONObject obj) throws JSONException {
        WritableMap writableMap = new WritableNativeMap();
        Iterator iterator = obj.keys();
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            Object value = obj.get(key);
            if (value instanceof JSONObject) {
                writableMap.putMap(key, ReactJsonUtils.toWritableMap((JSONObject)value));
            } else if (value instanceof JSONArray) {
                writableMap.putArray(key, ReactJsonUtils.toWritableArray((JSONArray)value));
            } else if (value instanceof Boolean) {
                writableMap.putBoolean(key, (Boolean)value);
            } else if (value instanceof Integer) {
                writableMap.putInt(key, (Integer)value);
            } else if (value instanceof Double) {
                writableMap.putDouble(key, (Double)value);
            } else if (value instanceof String) {
                writableMap.putString(key, (String)value);
            } else {
                // As in toWritableArray, other types become strings, so a JSON null arrives as the
                // string "null" and a Long as its digits.
                writableMap.putString(key, value.toString());
            }
        }
        return writableMap;
    }

    private static JSONObject toJsonObject(ReadableMap readableMap)
            throws JSONException {
        JSONObject object = new JSONObject();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType readableType = readableMap.getType(key);
            // Unlike toJsonArray, a Null value is kept as JSONObject.NULL, so the key stays in the
            // object.
            switch(readableType) {
                case Null:
                    object.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    object.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    object.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    object.put(key, readableMap.getString(key));
                    break;
                case Map:
                    object.put(key, toJsonObject(readableMap.getMap(key)));
                    break;
                case Array:
                    object.put(key, toJsonArray(readableMap.getArray(key)));
                    break;
            }
        }
        return object;
    }

    private static final String HMAC_ALGORITHM = "HmacSHA1";

    /**
     * Signs the platform-default-charset bytes of value with the bytes of key and returns 40
     * lowercase hex characters. Any failure, including a null argument, is rethrown as
     * SignatureException with the original message.
     */
    public static String hmacSha1(String value, String key) throws SignatureException {

        String result;

        try {

            // Get an hmac_sha1 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), HMAC_ALGORITHM);

            // Get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(value.getBytes());

            // Convert raw bytes to Hex
            result = ReactJsonUtils.toHex(rawHmac);

        } catch (Exception e) {
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
        return result;

    }
    /**
     * Declared to throw Exception because getBytes("UTF-8") can throw
     * UnsupportedEncodingException.
     */
    public static String sha1Hex(String clearString)
            throws Exception
    {
        MessageDigest messageDigest;
        try
        {
            // SHA is a standard name for SHA-1; if no provider supplies it, the method prints the
            // error and returns an empty string.
            messageDigest = MessageDigest.getInstance("SHA");
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
            e.printStackTrace();
            return "";
        }
        // Hashes the UTF-8 bytes and writes each of the 20 digest bytes as two lowercase digits,
        // padding values below 0x10 with a zero: 0x0a becomes "0a", giving 40 characters in all.
        byte[] bytes = messageDigest.digest(clearString.getBytes("UTF-8"));
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if (b < 0x10) buffer.append("0");
            buffer.append(Integer.toHexString(b));
        }
        return buffer.toString();
    }
}

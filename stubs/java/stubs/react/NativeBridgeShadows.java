/*
 * Stand-in for React Native's native bridge maps and arrays (libreactnativejni.so, which cannot load
 * on this JVM): Robolectric shadows that keep the values of WritableNativeMap/WritableNativeArray in
 * RN's own JavaOnlyMap/JavaOnlyArray and hand them to RN's own readers (ReadableNativeMap/Array)
 * where those would import them over JNI. Registered in src/test/resources/robolectric.properties.
 */
package stubs.react;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NativeBridgeShadows {

  /** Loads no native library. */
  @Implements(value = ReactBridge.class, isInAndroidSdk = false)
  public static class ShadowReactBridge {
    @Implementation
    protected static void staticInit() {
    }
  }

  @Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
  public static class ShadowReadableNativeMap {
    final JavaOnlyMap map = new JavaOnlyMap();

    private List<Object> entries(boolean keys) {
      List<Object> out = new ArrayList<>();
      for (Iterator<Map.Entry<String, Object>> it = map.getEntryIterator(); it.hasNext(); ) {
        Map.Entry<String, Object> e = it.next();
        out.add(keys ? e.getKey() : e.getValue());
      }
      return out;
    }

    @Implementation
    protected String[] importKeys() {
      return entries(true).toArray(new String[0]);
    }

    @Implementation
    protected Object[] importValues() {
      return entries(false).toArray();
    }

    @Implementation
    protected Object[] importTypes() {
      List<Object> types = new ArrayList<>();
      for (Object key : entries(true)) {
        types.add(map.getType((String) key));
      }
      return types.toArray();
    }
  }

  @Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
  public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
    /**
     * initHybrid gives null here, so no native peer exists and every value lives in the shadow's
     * map, whereas React Native builds a native map over JNI.
     */
    @Implementation
    protected static HybridData initHybrid() {
      return null;
    }

    @Implementation
    protected void putBoolean(String key, boolean value) {
      map.putBoolean(key, value);
    }

    @Implementation
    protected void putDouble(String key, double value) {
      map.putDouble(key, value);
    }

    @Implementation
    protected void putInt(String key, int value) {
      map.putInt(key, value);
    }

    @Implementation
    protected void putNull(String key) {
      map.putNull(key);
    }

    @Implementation
    protected void putString(String key, String value) {
      map.putString(key, value);
    }

    @Implementation
    protected void putNativeMap(String key, ReadableNativeMap value) {
      map.putMap(key, value);
    }

    @Implementation
    protected void putNativeArray(String key, ReadableNativeArray value) {
      map.putArray(key, value);
    }
  }

  @Implements(value = ReadableNativeArray.class, isInAndroidSdk = false)
  public static class ShadowReadableNativeArray {
    final JavaOnlyArray array = new JavaOnlyArray();

    @Implementation
    protected Object[] importArray() {
      Object[] values = new Object[array.size()];
      for (int i = 0; i < values.length; i++) {
        switch (array.getType(i)) {
          case Boolean: values[i] = array.getBoolean(i); break;
          case Number: values[i] = array.getDouble(i); break;
          case String: values[i] = array.getString(i); break;
          case Map: values[i] = array.getMap(i); break;
          case Array: values[i] = array.getArray(i); break;
          default: break;
        }
      }
      return values;
    }

    @Implementation
    protected Object[] importTypeArray() {
      Object[] types = new Object[array.size()];
      for (int i = 0; i < types.length; i++) {
        types[i] = array.getType(i);
      }
      return types;
    }
  }

  @Implements(value = WritableNativeArray.class, isInAndroidSdk = false)
  public static class ShadowWritableNativeArray extends ShadowReadableNativeArray {
    /**
     * Gives null instead of a native array, so every pushed value stays in the shadow's
     * JavaOnlyArray.
     */
    @Implementation
    protected static HybridData initHybrid() {
      return null;
    }

    @Implementation
    protected void pushNull() {
      array.pushNull();
    }

    @Implementation
    protected void pushBoolean(boolean value) {
      array.pushBoolean(value);
    }

    @Implementation
    protected void pushDouble(double value) {
      array.pushDouble(value);
    }

    @Implementation
    protected void pushInt(int value) {
      array.pushInt(value);
    }

    @Implementation
    protected void pushString(String value) {
      array.pushString(value);
    }

    @Implementation
    protected void pushNativeArray(ReadableNativeArray value) {
      array.pushArray(value);
    }

    @Implementation
    protected void pushNativeMap(ReadableNativeMap value) {
      array.pushMap(value);
    }
  }
}

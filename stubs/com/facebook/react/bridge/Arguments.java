// Stand-in for React Native, which cannot run on the JVM: only the members this project calls.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public final class Arguments {
  private Arguments() {
  }

  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  /** Nested maps and lists become maps and arrays. */
  public static WritableMap makeNativeMap(Map<String, Object> map) {
    JavaOnlyMap result = new JavaOnlyMap();
    map.forEach((key, value) -> result.put(key, nativeValue(value)));
    return result;
  }

  @SuppressWarnings("unchecked")
  private static Object nativeValue(Object value) {
    if (value instanceof Map) return makeNativeMap((Map<String, Object>) value);
    if (value instanceof List) {
      JavaOnlyArray array = new JavaOnlyArray();
      ((List<Object>) value).forEach(item -> array.add(nativeValue(item)));
      return array;
    }
    return value;
  }

  /** Numbers become doubles, maps nested bundles and arrays ArrayLists, as JS values arrive. */
  public static Bundle toBundle(ReadableMap map) {
    Bundle bundle = new Bundle();
    ReadableMapKeySetIterator keys = map.keySetIterator();
    while (keys.hasNextKey()) {
      String key = keys.nextKey();
      switch (map.getDynamic(key).getType()) {
        case Null:
          bundle.putString(key, null);
          break;
        case Boolean:
          bundle.putBoolean(key, map.getBoolean(key));
          break;
        case Number:
          bundle.putDouble(key, map.getDouble(key));
          break;
        case String:
          bundle.putString(key, map.getString(key));
          break;
        case Map:
          bundle.putBundle(key, toBundle(map.getMap(key)));
          break;
        case Array:
          bundle.putSerializable(key, map.getArray(key).toArrayList());
          break;
      }
    }
    return bundle;
  }
}

// Stand-in for React Native, which cannot run on the JVM: only the members this project calls.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The plain Java map behind ReadableMap and WritableMap; a missing key reads as null. */
public class JavaOnlyMap implements WritableMap {
  /**
   * Keys iterate in insertion order here, while React Native's JavaOnlyMap is backed by a HashMap,
   * whose order is unspecified.
   */
  private final Map<String, Object> values = new LinkedHashMap<>();

  @Override
  public boolean hasKey(String name) {
    return values.containsKey(name);
  }

  @Override
  public boolean isNull(String name) {
    return values.get(name) == null;
  }

  @Override
  public String getString(String name) {
    return (String) values.get(name);
  }

  @Override
  public boolean getBoolean(String name) {
    return (Boolean) values.get(name);
  }

  @Override
  public double getDouble(String name) {
    return ((Number) values.get(name)).doubleValue();
  }

  @Override
  public int getInt(String name) {
    return ((Number) values.get(name)).intValue();
  }

  @Override
  public ReadableMap getMap(String name) {
    return (ReadableMap) values.get(name);
  }

  @Override
  public ReadableArray getArray(String name) {
    return (ReadableArray) values.get(name);
  }

  @Override
  public Dynamic getDynamic(String name) {
    final Object value = values.get(name);
    return new Dynamic() {
      @Override
      public ReadableType getType() {
        return typeOf(value);
      }

      @Override
      public String asString() {
        return (String) value;
      }
    };
  }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    final Iterator<String> keys = values.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override
      public boolean hasNextKey() {
        return keys.hasNext();
      }

      @Override
      public String nextKey() {
        return keys.next();
      }
    };
  }

  /** Nested maps and arrays become HashMaps and ArrayLists. */
  @Override
  public HashMap<String, Object> toHashMap() {
    // Unlike React Native's JavaOnlyMap, whose toHashMap copies only the top level and keeps
    // nested ReadableMap and ReadableArray values as they are, this stub passes each value through
    // JavaOnlyArray.plain.
    HashMap<String, Object> map = new HashMap<>();
    values.forEach((key, value) -> map.put(key, JavaOnlyArray.plain(value)));
    return map;
  }

  @Override
  public void putString(String key, String value) {
    values.put(key, value);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    values.put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    values.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    values.put(key, value);
  }

  @Override
  public void putArray(String key, ReadableArray value) {
    values.put(key, value);
  }

  @Override
  public void putMap(String key, ReadableMap value) {
    values.put(key, value);
  }

  void put(String key, Object value) {
    values.put(key, value);
  }

  static ReadableType typeOf(Object value) {
    if (value == null) return ReadableType.Null;
    if (value instanceof Boolean) return ReadableType.Boolean;
    if (value instanceof Number) return ReadableType.Number;
    if (value instanceof String) return ReadableType.String;
    if (value instanceof ReadableMap) return ReadableType.Map;
    if (value instanceof ReadableArray) return ReadableType.Array;
    throw new IllegalArgumentException("Unsupported value " + value.getClass().getName());
  }

  @Override
  public String toString() {
    return values.toString();
  }
}

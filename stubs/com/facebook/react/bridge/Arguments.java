// Stand-in for React Native, which cannot run on the JVM: only the members this project calls.
package com.facebook.react.bridge;

import android.os.Bundle;

public final class Arguments {
  private Arguments() {
  }

  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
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

// Stand-in for React Native, which cannot run on the JVM: only the members this project calls.
package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  public Activity getCurrentActivity() {
    return reactContext.getCurrentActivity();
  }

  public Map<String, Object> getConstants() {
    return null;
  }

  @Override
  public void invalidate() {
  }
}

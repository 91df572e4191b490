// Stand-in for React Native, which cannot run on the JVM: only the members this project calls.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

/**
 * The host's two hooks are {@link #registerDeviceEventEmitter}, by which the JS side receives
 * events, and {@link #setCurrentActivity}.
 */
public class ReactApplicationContext extends ContextWrapper {
  private final Handler uiHandler = new Handler(Looper.getMainLooper());
  private volatile RCTDeviceEventEmitter deviceEventEmitter;
  private volatile Activity currentActivity;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public void registerDeviceEventEmitter(RCTDeviceEventEmitter emitter) {
    deviceEventEmitter = emitter;
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public boolean hasActiveReactInstance() {
    return deviceEventEmitter != null;
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    RCTDeviceEventEmitter emitter = deviceEventEmitter;
    if (emitter == null || !jsInterface.isInstance(emitter)) {
      throw new IllegalStateException("No JS module " + jsInterface.getName() + " is registered");
    }
    return jsInterface.cast(emitter);
  }

  public void runOnUiQueueThread(Runnable runnable) {
    uiHandler.post(runnable);
  }
}

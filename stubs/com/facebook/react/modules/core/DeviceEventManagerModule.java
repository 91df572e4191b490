// Stand-in for React Native, which cannot run on the JVM: only the members this project calls.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
  /** The JS-side receiver of native events; the host registers one on ReactApplicationContext. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }

  private DeviceEventManagerModule() {
  }
}

/*
 * Plugs a single native module into React Native; MainApplication lists this package among those
 * its host reads, and the host asks it for modules per context.
 */
package com.elriza.audiofx;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Gives each ReactApplicationContext its own AudioFxModule. It registers no view managers.
 */
public class AudioFxPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // singletonList gives a fixed one-item list, and a new module is built on every call rather
    // than reused.
    return Collections.singletonList(new AudioFxModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}

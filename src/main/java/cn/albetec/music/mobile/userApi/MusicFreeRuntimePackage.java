/*
 * Registers the MusicFree runtime with React Native. Each createNativeModules call builds a new
 * MusicFreeRuntimeModule bound to the given context. No view managers are supplied, so the package
 * adds one native module only.
 */
package cn.albetec.music.mobile.userApi;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class MusicFreeRuntimePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new MusicFreeRuntimeModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}

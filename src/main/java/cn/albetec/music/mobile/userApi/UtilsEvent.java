package cn.albetec.music.mobile.userApi;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Sends events to JS through RCTDeviceEventEmitter. With no running React instance there is
 * nowhere to deliver them, and they are dropped.
 */
public class UtilsEvent {
    private final ReactApplicationContext reactContext;

    UtilsEvent(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public void sendEvent(String eventName, WritableMap params) {
        if (!reactContext.hasActiveReactInstance()) return;
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}

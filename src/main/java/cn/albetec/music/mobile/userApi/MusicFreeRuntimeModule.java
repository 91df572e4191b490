/*
 * A React Native module that keeps one JavaScriptThread per contextId in a concurrent map.
 * loadScript replaces any runtime under the same id, pairs the thread with a MusicFreeJsHandler on
 * the main looper and posts code 99. sendAction forwards action and data to that thread as code
 * 1000. destroy, destroyAll and invalidate post code 98 and stop threads. One UtilsEvent, created
 * on the first load, is shared by all handlers.
 */
package cn.albetec.music.mobile.userApi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MusicFreeRuntimeModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    private final Map<String, JavaScriptThread> runtimes = new ConcurrentHashMap<>();
    private int listenerCount = 0;
    private UtilsEvent utilsEvent;

    MusicFreeRuntimeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "MusicFreeRuntimeModule";
    }

    @ReactMethod
    public void addListener(String eventName) {
        listenerCount += 1;
    }

    /**
     * Clamped at zero, so removing 5 listeners after adding 3 leaves 0 instead of -2.
     */
    @ReactMethod
    public void removeListeners(Integer count) {
        listenerCount = Math.max(0, listenerCount - count);
    }

    /**
     * The entry is removed first, so a later sendAction for this id finds nothing. An unknown id
     * returns quietly. Code 98 is posted before stopThread, and only when the thread has a
     * handler.
     */
    private void destroyRuntime(String id) {
        JavaScriptThread thread = runtimes.remove(id);
        if (thread == null) return;
        Handler handler = thread.getHandler();
        if (handler != null) handler.sendEmptyMessage(98);
        thread.stopThread();
    }

    @ReactMethod
    public void loadScript(ReadableMap config) {
        String contextId = config.getString("contextId");
        // Blank ids such as "  " are rejected, because the id keys the map and tags every event.
        if (contextId == null || contextId.trim().isEmpty()) {
            Log.w("MusicFree", "loadScript ignored: empty contextId");
            return;
        }

        if (utilsEvent == null) utilsEvent = new UtilsEvent(reactContext);

        // 先销毁同一 contextId 下的旧会话，再创建新会话
        destroyRuntime(contextId);

        Bundle bundle = Arguments.toBundle(config);
        JavaScriptThread thread = new JavaScriptThread(reactContext, bundle, "MusicFree-" + contextId);
        MusicFreeJsHandler handler = new MusicFreeJsHandler(reactContext.getMainLooper(), utilsEvent, contextId);
        // The thread is in the map before its handler is prepared and code 99 is posted.
        runtimes.put(contextId, thread);
        thread.prepareHandler(handler);
        // getHandler() must return non-null after prepareHandler, or this line throws
        // NullPointerException.
        thread.getHandler().sendEmptyMessage(99);

        // JS 线程出现未捕获异常时，以 error 日志事件通知 JS 侧并写入日志
        thread.setUncaughtExceptionHandler((t, ex) -> {
            // The handler is looked up when the failure happens. If it is missing, both the report
            // and the Log.e call below are skipped because of the early return.
            Handler h = thread.getHandler();
            if (h == null) return;
            Message msg = h.obtainMessage();
            msg.what = 1001;
            // A null exception message shows up as the text "null" at the end of this string.
            msg.obj = new Object[]{"error", "Uncaught exception in MusicFree runtime: " + ex.getMessage()};
            h.sendMessage(msg);
            Log.e("MusicFree", "Uncaught exception in " + contextId, ex);
        });
    }

    @ReactMethod
    public void sendAction(String contextId, String action, String data) {
        // An unknown contextId, or a thread without a handler, makes the call a silent no-op.
        JavaScriptThread thread = runtimes.get(contextId);
        if (thread == null) return;
        Handler handler = thread.getHandler();
        if (handler == null) return;
        Message msg = handler.obtainMessage();
        msg.what = 1000;
        msg.obj = new Object[]{action, data};
        handler.sendMessage(msg);
    }

    @ReactMethod
    public void destroy(String contextId) {
        destroyRuntime(contextId);
    }

    @ReactMethod
    public void setDebugLogging(boolean enabled) {
        QuickJS.setMusicFreeDetailedLogging(enabled);
    }

    @ReactMethod
    public void destroyAll() {
        // A ConcurrentHashMap key set may be iterated while destroyRuntime removes entries, and it
        // throws no ConcurrentModificationException.
        for (String id : runtimes.keySet()) destroyRuntime(id);
    }

    @Override
    public void invalidate() {
        // All runtimes are torn down before the base class invalidates the module.
        destroyAll();
        super.invalidate();
    }
}

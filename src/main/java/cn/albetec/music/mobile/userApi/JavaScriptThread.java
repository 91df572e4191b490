package cn.albetec.music.mobile.userApi;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Runs one user API script on its own looper. Messages: 99 builds the runtime and runs the
 * script from the config ("script"), 1000 {action, data} hands an action to the script, and 98
 * closes the runtime. Results go to the main handler: 200 or 500 (error text) for 99, 1000
 * {action, data} for the script's send and 1001 {type, text} for its log.
 */
public class JavaScriptThread extends HandlerThread {
    private final Bundle config;
    private Handler handler;
    private Handler mainHandler;
    private QuickJS quickJS;

    public JavaScriptThread(ReactApplicationContext reactContext, Bundle config, String name) {
        super(name);
        this.config = config;
    }

    /** Starts the thread and makes its handler; results are posted to mainHandler. */
    public void prepareHandler(MusicFreeJsHandler mainHandler) {
        this.mainHandler = mainHandler;
        start();
        handler = new Handler(getLooper(), this::handleMessage);
    }

    public Handler getHandler() {
        return handler;
    }

    /** Messages queued before this call, such as 98, still run. */
    public void stopThread() {
        quitSafely();
    }

    private void post(int what, Object obj) {
        mainHandler.obtainMessage(what, obj).sendToTarget();
    }

    private boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 99:
                try {
                    quickJS = new QuickJS(
                            (action, data) -> post(1000, new Object[]{action, data}),
                            (type, text) -> post(1001, new Object[]{type, text}));
                    quickJS.evaluate(config.getString("script"));
                    post(200, null);
                } catch (Exception error) {
                    post(500, String.valueOf(error.getMessage()));
                }
                return true;
            case 1000:
                if (quickJS == null) return true;
                Object[] data = (Object[]) msg.obj;
                try {
                    quickJS.callActionHandler((String) data[0], (String) data[1]);
                } catch (Exception error) {
                    post(1001, new Object[]{"error", String.valueOf(error.getMessage())});
                }
                return true;
            case 98:
                if (quickJS != null) quickJS.close();
                quickJS = null;
                return true;
            default:
                return false;
        }
    }
}

/*
 * Turns numbered messages on the given looper into React Native events named musicfree-action,
 * each map tagged with this handler's contextId and an action. Codes 500, 1000 and 1001 each emit
 * events. Code 200 is consumed with no event, and any other code is only logged as a warning.
 */
package cn.albetec.music.mobile.userApi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONObject;

public class MusicFreeJsHandler extends Handler {
    private final String contextId;
    private final UtilsEvent utilsEvent;

    MusicFreeJsHandler(Looper looper, UtilsEvent utilsEvent, String contextId) {
        super(looper);
        this.utilsEvent = utilsEvent;
        this.contextId = contextId;
    }

    /**
     * Builds the base map every event shares. When data is null, as for log events, the data key
     * is left out entirely rather than stored as null.
     */
    private WritableMap createEvent(String action, String data) {
        WritableMap event = Arguments.createMap();
        event.putString("contextId", contextId);
        event.putString("action", action);
        if (data != null) event.putString("data", data);
        return event;
    }

    /**
     * Emits an init event whose data is a JSON string with status false and the message, then
     * repeats the message as an error log event, so one failure yields two events.
     */
    private void sendInitFailedEvent(String errorMessage) {
        // JSONObject.quote escapes backslashes, quotes and control characters and adds the quotes.
        // For example, a"b becomes "a\"b". msg.obj must be a non-null String.
        String escaped = JSONObject.quote(errorMessage);
        String payload = "{ \"info\": null, \"status\": false, \"errorMessage\": " + escaped + " }";
        utilsEvent.sendEvent("musicfree-action", createEvent("init", payload));
        sendLogEvent(new Object[]{"error", errorMessage});
    }

    /**
     * data must be an array whose first two entries are Strings: index 0 becomes type and index 1
     * the log text. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    private void sendLogEvent(Object[] data) {
        WritableMap event = createEvent("log", null);
        event.putString("type", (String) data[0]);
        event.putString("log", (String) data[1]);
        utilsEvent.sendEvent("musicfree-action", event);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 200:
                // 初始化成功：此处不发送事件
                break;
            case 500:
                sendInitFailedEvent((String) msg.obj);
                break;
            case 1000:
                // msg.obj must be Object[]{action, data}. For example, {"search", "{}"} becomes an
                // event with action search and data {}.
                Object[] data = (Object[]) msg.obj;
                utilsEvent.sendEvent("musicfree-action", createEvent((String) data[0], (String) data[1]));
                break;
            case 1001:
                sendLogEvent((Object[]) msg.obj);
                break;
            default:
                Log.w("MusicFree [api call]", "Unknown message what: " + msg.what);
                break;
        }
    }
}

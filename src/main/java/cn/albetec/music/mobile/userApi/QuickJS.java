package cn.albetec.music.mobile.userApi;

import android.util.Log;

import io.roastedroot.quickjs4j.core.Builtins;
import io.roastedroot.quickjs4j.core.Engine;
import io.roastedroot.quickjs4j.core.HostFunction;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * One QuickJS engine (quickjs4j: QuickJS compiled to WebAssembly) for one user API script. The
 * script finds {@value #BRIDGE} in its global scope, with send(action, data) and log(type, text),
 * and answers actions through the global function {@value #ACTION_HANDLER}(action, data).
 */
public class QuickJS implements AutoCloseable {
    static final String BRIDGE = "nativeBridge";
    static final String ACTION_HANDLER = "handleAction";
    private static final String TAG = "MusicFree";
    private static final List<Class> TWO_STRINGS = Arrays.asList(String.class, String.class);

    private static volatile boolean detailedLogging = false;

    private final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
    private final Engine engine;

    /** While on, every runtime logs each action it hands a script and each message a script sends. */
    public static void setMusicFreeDetailedLogging(boolean enabled) {
        detailedLogging = enabled;
    }

    QuickJS(BiConsumer<String, String> send, BiConsumer<String, String> log) {
        Builtins bridge = Builtins.builder(BRIDGE)
                .add(new HostFunction("send", TWO_STRINGS, Void.class, args -> {
                    if (detailedLogging) Log.d(TAG, "script sent " + args.get(0) + ": " + args.get(1));
                    send.accept((String) args.get(0), (String) args.get(1));
                    return null;
                }))
                .add(new HostFunction("log", TWO_STRINGS, Void.class, args -> {
                    if (detailedLogging) Log.d(TAG, "script logged " + args.get(0) + ": " + args.get(1));
                    log.accept((String) args.get(0), (String) args.get(1));
                    return null;
                }))
                .build();
        engine = Engine.builder().addBuiltins(bridge).withStderr(stderr).build();
    }

    /** Runs the script as global code, so that its function declarations become globals. */
    void evaluate(String script) throws Exception {
        run("(0, eval)(" + JSONObject.quote(script) + ")");
    }

    void callActionHandler(String action, String data) throws Exception {
        if (detailedLogging) Log.d(TAG, "action to script " + action + ": " + data);
        run(ACTION_HANDLER + "(" + JSONObject.quote(action) + ", " + JSONObject.quote(data) + ")");
    }

    private void run(String source) throws Exception {
        try {
            int code = engine.compile(source);
            try {
                engine.exec(code);
            } finally {
                engine.free(code);
            }
        } catch (RuntimeException error) {
            throw new Exception(errorText(), error);
        } finally {
            stderr.reset();
        }
    }

    /** The JS error's text from what the engine printed: the line after "value: ". */
    private String errorText() {
        String printed = stderr.toString();
        int start = printed.lastIndexOf("value: ");
        if (start < 0) return printed.trim();
        int end = printed.indexOf('\n', start);
        return printed.substring(start + "value: ".length(), end < 0 ? printed.length() : end).trim();
    }

    @Override
    public void close() {
        engine.close();
    }
}

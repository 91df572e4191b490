package com.selsavo.music.mobile.audiofx;

import android.media.audiofx.Equalizer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Exposes one Android Equalizer, attached to the player's audio session, to JavaScript. Calls come
 * on the module thread and retries on the main looper, so the methods that bind, replace or release
 * the equalizer hold the module's lock.
 */
public final class AudioFxModule extends ReactContextBaseJavaModule {
  private static final String TAG = "AudioFxModule";
  private static final int MAX_BIND_RETRIES = 10;
  private static final long RETRY_DELAY_MS = 400;

  private final Handler handler = new Handler(Looper.getMainLooper());

  private boolean enabled;
  private boolean released;
  private int sessionId;
  private int boundSession = -1;
  private Equalizer equalizer;
  private int retryCount;

  public AudioFxModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "AudioFxModule";
  }

  private void releaseEqualizer() {
    if (equalizer == null) return;

    try {
      equalizer.setEnabled(false);
    } catch (Throwable ignored) {
      // Best-effort cleanup only.
    }

    try {
      equalizer.release();
    } catch (Throwable ignored) {
      // Best-effort cleanup only.
    }

    equalizer = null;
    boundSession = -1;
  }

  private void cancelRetry() {
    retryCount = 0;
    // Drops every pending retry; this handler posts nothing else.
    handler.removeCallbacksAndMessages(null);
  }

  private synchronized void bindSession() {
    // Binds only when enabled and the session id is positive. Once released, nothing binds again.
    if (released || !enabled || sessionId <= 0) {
      return;
    }

    try {
      // Already attached to this session, so it is not recreated.
      if (equalizer != null && boundSession == sessionId) {
        return;
      }

      releaseEqualizer();

      // Held before it is enabled, so the catch below releases it if enabling throws.
      equalizer = new Equalizer(0, sessionId);
      equalizer.setEnabled(true);
      boundSession = sessionId;
      retryCount = 0;
      Log.d(TAG, "Bound player audio session " + sessionId);
    } catch (Throwable error) {
      releaseEqualizer();
      // Clears any queued retry so at most one is pending.
      handler.removeCallbacksAndMessages(null);

      // Gives up after 10 retries at 400 ms, about 4 s after the first failure.
      if (retryCount < MAX_BIND_RETRIES) {
        retryCount += 1;
        handler.postDelayed(this::bindSession, RETRY_DELAY_MS);
      } else {
        Log.w(TAG, "Unable to bind equalizer to session " + sessionId + ", giving up", error);
      }
    }
  }

  @ReactMethod
  public synchronized void setSessionId(int nextSessionId) {
    sessionId = nextSessionId;
    // A new session id gets a fresh retry budget.
    cancelRetry();
    bindSession();
  }

  @ReactMethod
  public synchronized void setEnabled(boolean nextEnabled) {
    enabled = nextEnabled;
    cancelRetry();

    if (!nextEnabled) {
      // Disabling frees the equalizer rather than only switching it off.
      releaseEqualizer();
      return;
    }

    bindSession();
  }

  @ReactMethod
  public synchronized void release() {
    released = true;
    cancelRetry();
    releaseEqualizer();
  }

  @Override
  public void invalidate() {
    release();
    super.invalidate();
  }
}

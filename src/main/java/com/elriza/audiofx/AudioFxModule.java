/*
 * Bridges an Android Equalizer to React Native, attached to a player audio session that JavaScript
 * supplies, and keeps a PCM AudioTrack playing from construction until release, though it is never
 * written to. setSessionId and setEnabled store their argument and then call bindSession.
 * bindSession builds an equalizer for the current session or, if that throws, reposts itself on
 * the main looper every 400 ms with no cap. The released flag, set by release and invalidate,
 * stops binding, retries and keep-alive creation. Bridge calls and main-looper retries share
 * fields under the module lock.
 */
package com.elriza.audiofx;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.Equalizer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public final class AudioFxModule extends ReactContextBaseJavaModule {
  private static final String TAG = "AudioFxModule";
  private static final long RETRY_DELAY_MS = 400;

  private final Handler handler = new Handler(Looper.getMainLooper());

  private boolean enabled;
  private boolean released;
  private int sessionId;
  private int boundSession = -1;
  private Equalizer equalizer;
  private AudioTrack keepAliveTrack;

  public AudioFxModule(ReactApplicationContext context) {
    super(context);
    ensureKeepAlive();
  }

  @Override
  public String getName() {
    return "AudioFxModule";
  }

  private void ensureKeepAlive() {
    // Returns early when a track exists or after release, so repeated calls create at most one
    // track.
    if (keepAliveTrack != null || released) return;

    try {
      int sampleRate = 44100;
      int minBuffer = AudioTrack.getMinBufferSize(
        sampleRate,
        AudioFormat.CHANNEL_OUT_MONO,
        AudioFormat.ENCODING_PCM_16BIT
      );
      // Floors the buffer at 8192 bytes, so a minimum of 3528 becomes 8192. A negative error code
      // from getMinBufferSize also becomes 8192.
      int bufferSize = Math.max(minBuffer, 8192);

      AudioTrack track = new AudioTrack(
        AudioManager.STREAM_MUSIC,
        sampleRate,
        AudioFormat.CHANNEL_OUT_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        bufferSize,
        AudioTrack.MODE_STREAM
      );

      // An uninitialized track is released and not kept, leaving keepAliveTrack null.
      if (track.getState() != AudioTrack.STATE_INITIALIZED) {
        track.release();
        return;
      }

      track.play();
      keepAliveTrack = track;
    } catch (Throwable error) {
      Log.w(TAG, "Unable to create keep-alive track", error);
    }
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
    // Resetting to -1 makes the next bindSession build a fresh equalizer, even for the same
    // session.
    boundSession = -1;
  }

  private synchronized void bindSession() {
    // A zero or negative id means no session yet.
    if (released || sessionId <= 0) {
      return;
    }

    try {
      // When the session is already bound, enabled state is left to setEnabled.
      if (equalizer != null && boundSession == sessionId) {
        return;
      }

      releaseEqualizer();

      // Held before it is enabled, so the catch below releases it if enabling throws.
      equalizer = new Equalizer(0, sessionId);
      equalizer.setEnabled(enabled);
      boundSession = sessionId;
      Log.d(TAG, "Bound player audio session " + sessionId);
    } catch (Throwable error) {
      releaseEqualizer();
      Log.w(TAG, "Player audio session is not ready; retrying", error);
      // Clearing pending callbacks before posting keeps at most one retry queued.
      handler.removeCallbacksAndMessages(null);
      handler.postDelayed(this::bindSession, RETRY_DELAY_MS);
    }
  }

  @ReactMethod
  public synchronized void setSessionId(int nextSessionId) {
    sessionId = nextSessionId;
    bindSession();
  }

  @ReactMethod
  public synchronized void setEnabled(boolean nextEnabled) {
    enabled = nextEnabled;
    // bindSession skips an already-bound session, so the new enabled state is applied here.
    bindSession();

    if (equalizer != null) {
      try {
        equalizer.setEnabled(enabled);
      } catch (Throwable error) {
        Log.w(TAG, "Unable to update equalizer state", error);
      }
    }
  }

  @ReactMethod
  public synchronized void release() {
    released = true;
    // Dropping queued retries means none runs after release.
    handler.removeCallbacksAndMessages(null);
    releaseEqualizer();

    if (keepAliveTrack != null) {
      try {
        keepAliveTrack.pause();
        keepAliveTrack.flush();
        keepAliveTrack.release();
      } catch (Throwable error) {
        Log.w(TAG, "Unable to release keep-alive track", error);
      }
      keepAliveTrack = null;
    }
  }

  @Override
  public void invalidate() {
    // invalidate is not synchronized, but release takes the module lock itself.
    release();
    super.invalidate();
  }
}

package com.elriza.changqing

import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** Plays the JS side in tests: records every event that native code emits. */
class RecordingEmitter : DeviceEventManagerModule.RCTDeviceEventEmitter {
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()

  override fun emit(eventName: String, data: Any?) {
    events += eventName to data
  }

  fun named(name: String): List<Any?> = events.filter { it.first == name }.map { it.second }
}

class TestPromise : Promise {
  @Volatile var settled = false
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled = true
  }

  override fun reject(code: String, throwable: Throwable) {
    this.code = code
    settled = true
  }

  /** Runs the main looper until the promise settles; modules settle from there. */
  fun await(timeoutMs: Long = 10_000): Any? {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!settled) {
      check(System.currentTimeMillis() < deadline) { "promise not settled" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    return value
  }
}

/** A context whose JS side is active, as React Native's host makes it. */
fun reactContext(emitter: RecordingEmitter = RecordingEmitter()): ReactApplicationContext =
  ReactApplicationContext(RuntimeEnvironment.getApplication()).apply {
    registerDeviceEventEmitter(emitter)
  }

package com.norrivo.trackplayer

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaLibraryService
import com.elriza.changqing.RecordingEmitter
import com.elriza.changqing.reactContext
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.norrivo.trackplayer.models.PlayerConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

/** Does Android's and JS's part for the track player: binds the service, records events. */
class TrackPlayerHarness(configMap: ReadableMap = Arguments.createMap()) {
  val app = RuntimeEnvironment.getApplication()
  val emitter = RecordingEmitter()
  val context = reactContext(emitter)
  val module = TrackPlayerModule(context)
  private val serviceController = Robolectric.buildService(TrackPlayerPlaybackService::class.java)
  val service: TrackPlayerPlaybackService

  init {
    // The service reads the stored config when it is created, as after the module stored it.
    PlayerConfig.fromReadableMap(configMap).store(app)
    open = this
    service = serviceController.create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
      ComponentName(app, TrackPlayerPlaybackService::class.java),
      service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)),
    )
    module.setupPlayer(configMap)
    idleUntil { connected() != null }
  }

  fun connected() = (module.javaClass.getDeclaredField("controller").apply { isAccessible = true }.get(module) as MainThreadMediaController).get()

  companion object {
    private var open: TrackPlayerHarness? = null

    /** Media3 allows one session per id in a process: each test destroys its service at its end. */
    fun closeOpen() {
      open?.apply { module.destroy(); serviceController.destroy() }
      open = null
    }
  }

  fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  fun idleUntil(ms: Long = 10_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + ms
    while (!done()) {
      check(System.currentTimeMillis() < deadline) { "timed out" }
      idle()
      Thread.sleep(2)
    }
  }

  fun events(name: String) = emitter.named(name).map { it as ReadableMap }
}

fun map(vararg pairs: Pair<String, Any?>): WritableMap =
  Arguments.makeNativeMap(mapOf(*pairs))

fun array(vararg maps: ReadableMap) = Arguments.createArray().apply { maps.forEach { pushMap(it) } }

/** A 16-bit mono PCM WAV file of [seconds] at 8 kHz, which ExoPlayer plays with no decoder. */
fun wav(file: File, seconds: Int): File {
  val data = ByteArray(8000 * 2 * seconds)
  val out = ByteArrayOutputStream()
  DataOutputStream(out).apply {
    fun le(v: Int, n: Int) = repeat(n) { writeByte(v shr (8 * it)) }
    writeBytes("RIFF"); le(36 + data.size, 4); writeBytes("WAVEfmt "); le(16, 4); le(1, 2); le(1, 2)
    le(8000, 4); le(16000, 4); le(2, 2); le(16, 2); writeBytes("data"); le(data.size, 4); write(data)
  }
  file.writeBytes(out.toByteArray())
  return file
}

/** An HTTP server on 127.0.0.1 whose every request goes to [handle]. */
fun server(handle: (HttpExchange) -> Unit): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
  createContext("/") { exchange -> exchange.use(handle) }
  executor = java.util.concurrent.Executors.newCachedThreadPool()
  start()
}

fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}$path"

/** Serves [body] at every path, only to requests whose X-Token header is [token] when one is given. */
fun audioServer(body: ByteArray, token: String? = "t"): HttpServer = server { exchange ->
  val ok = token == null || exchange.requestHeaders.getFirst("X-Token") == token
  exchange.sendResponseHeaders(if (ok) 200 else 403, if (ok) body.size.toLong() else -1)
  if (ok) exchange.responseBody.write(body)
}

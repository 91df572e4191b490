/*
 * Drives MusicFreeRuntimeModule under Robolectric by loading small JS scripts into runtimes keyed
 * by context id, and checks the events recorded under "musicfree-action". Scripts run on their own
 * threads, so waitFor and replies poll until enough events have come. Each test ends by
 * invalidating the module.
 */
package cn.albetec.music.mobile.userApi

import android.os.Looper
import com.elriza.changqing.RecordingEmitter
import com.elriza.changqing.reactContext
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MusicFreeRuntimeModuleTest {
  private val emitter = RecordingEmitter()
  private val module = MusicFreeRuntimeModule(reactContext(emitter))

  // Replies "<tag>:<action>:<data>", and throws for the action "boom".
  private fun script(tag: String) = """
    function handleAction(action, data) {
      if (action === 'boom') throw new Error('bad ' + data);
      nativeBridge.send('reply', '$tag:' + action + ':' + data);
    }
    nativeBridge.log('info', 'loaded $tag');
    nativeBridge.send('init', JSON.stringify({ info: { name: '$tag' }, status: true }));
  """

  private fun load(contextId: String?, script: String) =
    module.loadScript(Arguments.createMap().apply { putString("contextId", contextId); putString("script", script) })

  private fun events(): List<ReadableMap> = emitter.named("musicfree-action").map { it as ReadableMap }

  private fun field(event: ReadableMap, key: String) = if (event.hasKey(key)) event.getString(key) else null

  /** Lets the JS threads and the main looper run until [count] events have come, or [ms] pass. */
  private fun waitFor(count: Int, ms: Long = 10_000): List<ReadableMap> {
    val deadline = System.currentTimeMillis() + ms
    while (events().size < count && System.currentTimeMillis() < deadline) {
      // Idling the main looper runs any posted work, and the short sleep lets the script threads
      // move on before the events are counted again.
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    return events()
  }

  private fun replyData() = events().filter { field(it, "action") == "reply" }.map { field(it, "data") }

  /** The replies once [count] have come, after a pause in which any unexpected one would come too. */
  private fun replies(count: Int): List<String?> {
    val deadline = System.currentTimeMillis() + 10_000
    // Polls in 50 ms slices until enough replies exist; Int.MAX_VALUE makes waitFor use up its
    // time instead of stopping early.
    while (replyData().size < count && System.currentTimeMillis() < deadline) waitFor(Int.MAX_VALUE, 50)
    // The extra half second lets any reply that should not come show up, so the caller's size
    // check can catch it.
    waitFor(Int.MAX_VALUE, 500)
    return replyData()
  }

  @After fun tearDown() = module.invalidate()

  @Test
  fun scriptInitsAnswersActionsAndLogs() {
    load("c1", script("A"))
    // The script logs before it sends init, so the log event comes first.
    val (log, init) = waitFor(2)
    assertEquals(listOf("c1", "log", "info", "loaded A"), listOf("contextId", "action", "type", "log").map { field(log, it) })
    assertEquals(listOf("c1", "init", """{"info":{"name":"A"},"status":true}"""), listOf("contextId", "action", "data").map { field(init, it) })

    module.sendAction("c1", "boom", "x")
    module.sendAction("c1", "ping", "x")
    // boom throws, which gives an error log as event 3, and ping replies as event 4; the logged
    // text is the JS Error's string form.
    val (error, reply) = waitFor(4).drop(2)
    assertEquals(listOf("log", "error", "Error: bad x"), listOf("action", "type", "log").map { field(error, it) })
    assertEquals("A:ping:x", field(reply, "data"))
  }

  @Test
  fun syntaxErrorFailsInitThenLogsTheError() {
    load("c1", "function (")
    // Here init comes before the log: a failed load reports status false, then logs the parse
    // error, and the init's errorMessage repeats that text.
    val (init, log) = waitFor(2)
    val text = field(log, "log")!!
    assertTrue(text, text.contains("function name expected"))
    assertEquals("""{ "info": null, "status": false, "errorMessage": "$text" }""", field(init, "data"))
    assertEquals("error", field(log, "type"))
  }

  @Test
  fun blankContextIdStartsNothing() {
    load("  ", script("A"))
    load(null, script("A"))
    module.sendAction("  ", "ping", "x")
    // Neither a whitespace id nor null starts a runtime or answers an action, so no event appears
    // within 1.5 seconds.
    assertEquals(emptyList<ReadableMap>(), waitFor(1, 1_500))
  }

  @Test
  fun reloadReplacesTheRuntimeAndDestroyDropsActions() {
    load("c1", script("old"))
    load("c1", script("new"))
    load("c2", script("two"))
    load("c3", script("three"))
    waitFor(6)
    listOf("c1", "c2", "c3").forEach { module.sendAction(it, "ping", "1") }
    assertEquals(setOf("new:ping:1", "two:ping:1", "three:ping:1"), replies(3).toSet())
    // Reloading c1 replaces its runtime, leaving exactly one thread named MusicFree-c1.
    assertEquals(1, Thread.getAllStackTraces().keys.count { it.name == "MusicFree-c1" })

    module.destroy("c1")
    listOf("c1", "c2").forEach { module.sendAction(it, "ping", "2") }
    // Once c1 is destroyed only c2 answers, so the fourth reply is two:ping:2.
    assertEquals(listOf("two:ping:2"), replies(4).drop(3))
    module.destroyAll()
    listOf("c2", "c3").forEach { module.sendAction(it, "ping", "3") }
    // After destroyAll no further reply comes, so the count stays at four.
    assertEquals(4, replies(4).size)
  }

  @Test
  fun debugLoggingWritesActionsToTheLog() {
    load("c1", script("A"))
    waitFor(2)
    module.setDebugLogging(true)
    module.sendAction("c1", "ping", "on")
    waitFor(3)
    module.setDebugLogging(false)
    module.sendAction("c1", "ping", "off")
    waitFor(4)
    val logged = ShadowLog.getLogsForTag("MusicFree").joinToString("\n") { it.msg }
    assertTrue(logged, logged.contains("ping: on") && logged.contains("A:ping:on"))
    // Once logging is off, neither the action nor its reply is logged.
    assertTrue(logged, !logged.contains("off"))
  }
}

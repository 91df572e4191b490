/*
 * Drives TrackPlayerModule end to end through TrackPlayerHarness, which binds the playback service
 * and records events. The tests cover setup and playback, queue edits, calls made before setup or
 * after destroy, HTTP streaming with headers into the shared cache, a source error, and a media
 * browser from another package. Media items play WAV files written to a temporary folder. Tests
 * wait with idleUntil, which runs the main looper until a condition holds, and closeHarness
 * destroys each test's module and service afterwards.
 */
package com.norrivo.trackplayer

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionError
import androidx.media3.session.SessionToken
import com.facebook.react.bridge.ReadableMap
import com.google.common.util.concurrent.ListenableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.content.ComponentName
import android.content.ContextWrapper

@RunWith(RobolectricTestRunner::class)
class TrackPlayerModuleTest {
  @get:Rule val folder = TemporaryFolder()

  /**
   * Runs after every test, whether it passed or failed.
   */
  @After fun closeHarness() = TrackPlayerHarness.closeOpen()

  /**
   * Each item points at a freshly written WAV file of the given length, 3 s by default.
   */
  private fun item(id: String, seconds: Int = 3) =
    map("mediaId" to id, "url" to wav(folder.newFile("$id.wav"), seconds).path, "title" to "Title $id", "artist" to "Artist $id")

  private fun TrackPlayerHarness.queueIds() = module.getQueue().let { q -> (0 until q.size()).map { q.getMap(it).getString("mediaId") } }

  @Test
  fun setupThenPlayTheSecondOfTwoItems() {
    val h = TrackPlayerHarness(map("contentType" to "speech"))
    // Set up again: the first controller goes, so each event below reaches JS once.
    val first = h.connected()
    // A second setupPlayer connects a new controller; the wait holds until connected() returns one
    // other than the first.
    h.module.setupPlayer(map("contentType" to "speech"))
    h.idleUntil { h.connected() !== first }
    // Start index 1.0 selects item b, the 30 s one.
    h.module.setMediaItems(array(item("a"), item("b", 30)), 1.0)
    // Robolectric's audio track may play far ahead of the clock: looping keeps it playing.
    h.module.setRepeatMode("one")
    h.module.play()
    // A position past 0.2 s shows that playback has really advanced.
    h.idleUntil { h.module.isPlaying() && h.module.getProgress().getDouble("position") > 0.2 }

    // The first two playbackStateChanged events must be buffering and then ready.
    assertEquals(listOf("buffering", "ready"), h.events("playbackStateChanged").map { it.getString("state") }.take(2))
    assertTrue(h.events("isPlayingChanged").last().getBoolean("isPlaying"))
    val transition = h.events("mediaItemTransition").last()
    assertEquals(1, transition.getInt("index"))
    assertEquals("b", transition.getMap("item").getString("mediaId"))
    assertEquals("ready", h.module.getPlaybackState())
    // The duration is b's 30 s, not a's 3 s.
    assertEquals(30.0, h.module.getProgress().getDouble("duration"), 0.01)
    assertEquals("Title b", h.module.getActiveMediaItem()!!.getString("title"))
    assertEquals(1.0, h.module.getActiveMediaItemIndex()!!, 0.0)
    // The queue still holds both items in the given order.
    assertEquals(listOf("a", "b"), h.queueIds())
  }

  @Test
  fun queueEditsAndControls() {
    val h = TrackPlayerHarness()
    val m = h.module
    m.setMediaItem(item("a"))
    m.addMediaItem(item("b"))
    m.addMediaItems(array(item("c"), item("d")))
    m.insertMediaItem(0.0, item("e"))
    m.insertMediaItems(1.0, array(item("f")))
    m.removeMediaItem(2.0)
    m.removeMediaItems(3.0, 5.0)
    m.replaceMediaItem(0.0, item("g"))
    m.moveMediaItem(0.0, 1.0)
    h.idle()
    // a is set, b, c and d appended, e inserted at 0 and f at 1, giving e f a b c d; removing
    // index 2 drops a, removing 3 to 5 drops c and d, g replaces e, and moving 0 to 1 leaves f g
    // b.
    assertEquals(listOf("f", "g", "b"), h.queueIds())
    // One queueChanged event per edit: nine calls, nine events.
    assertEquals(9, h.events("queueChanged").size)

    // Only the given fields change, so the artist stays "Artist g"; the next call's null
    // artworkUrl removes the key.
    m.updateMetadata(1.0, map("title" to "New", "artworkUrl" to "https://x/a.png"))
    m.updateMetadata(1.0, map("artworkUrl" to null))
    // Index 7 is beyond the three items, so this update is ignored.
    m.updateMetadata(7.0, map("title" to "Ignored"))
    h.idle()
    val updated = m.getQueue().getMap(1)
    assertEquals(listOf("New", "Artist g"), listOf(updated.getString("title"), updated.getString("artist")))
    assertFalse(updated.hasKey("artworkUrl"))

    // Index 9 is out of range and ignored; index 2 selects b.
    m.skipToIndex(9.0)
    m.skipToIndex(2.0)
    m.setRepeatMode("one")
    m.play()
    h.idleUntil { m.isPlaying() }
    m.pause()
    m.seekTo(1.5)
    m.seekBy(0.5)
    // Seeking to 1.5 s and then by 0.5 s ends at 2.0 s.
    h.idleUntil { Math.abs(m.getProgress().getDouble("position") - 2.0) < 0.01 }
    assertEquals(2.0, m.getActiveMediaItemIndex()!!, 0.0)
    m.skipToPrevious()
    m.skipToNext()
    // Previous, next and previous, starting from index 2, end on index 1, as asserted below.
    m.skipToPrevious()
    // A volume above 1 is clamped to 1.0.
    m.setVolume(1.5)
    m.setPlaybackSpeed(1.25)
    m.setRepeatMode("all")
    m.setShuffleEnabled(true)
    h.idle()
    assertEquals(1.0, m.getActiveMediaItemIndex()!!, 0.0)
    assertEquals(1.0, m.getVolume(), 0.0)
    // A volume below 0 is clamped to 0.0.
    m.setVolume(-0.2)
    h.idle()
    assertEquals(listOf(0.0, 1.25), listOf(m.getVolume(), m.getPlaybackSpeed()))
    assertEquals("all", m.getRepeatMode())
    assertTrue(m.isShuffleEnabled())

    m.clear()
    h.idle()
    assertEquals(emptyList<String>(), h.queueIds())
  }

  @Test
  fun callsBeforeSetupDoNothingAndDestroyStopsTheService() {
    // The module has had no setupPlayer, so the calls below are ignored and each getter returns
    // its default.
    val m = TrackPlayerModule(com.elriza.changqing.reactContext())
    m.setMediaItem(item("a"))
    m.play()
    assertEquals(listOf("idle", false, 0.0, 1.0, 1.0, null, null, 0, "off", false), listOf(
      m.getPlaybackState(), m.isPlaying(), m.getProgress().getDouble("position"), m.getVolume(), m.getPlaybackSpeed(),
      m.getActiveMediaItem(), m.getActiveMediaItemIndex(), m.getQueue().size(), m.getRepeatMode(), m.isShuffleEnabled(),
    ))

    val h = TrackPlayerHarness()
    h.module.setMediaItem(item("b"))
    // Its duration is not known yet.
    assertEquals(0.0, h.module.getProgress().getDouble("duration"), 0.0)
    h.idle()
    h.module.destroy()
    h.idle()
    // destroy makes the service stop itself.
    assertTrue(shadowOf(h.service).isStoppedBySelf)
    h.module.setMediaItem(item("c"))
    // After destroy, calls are ignored again and the queue reads empty.
    assertEquals(0, h.module.getQueue().size())
  }

  @Test
  fun httpItemWithHeadersFillsTheSharedCache() {
    // The server sends a 2 s WAV only to requests whose X-Token header is "t".
    val server = audioServer(wav(folder.newFile("s.wav"), 2).readBytes())
    try {
      // An empty cache map turns caching on with its defaults.
      val h = TrackPlayerHarness(map("cache" to map()))
      val url = server.url("/audio.wav")
      // The url is a map with uri and headers, so the player sends X-Token and the server answers
      // 200.
      h.module.setMediaItem(map("mediaId" to "s", "url" to map("uri" to url, "headers" to map("X-Token" to "t"))))
      h.module.play()
      // cached above 1.99 s means nearly the whole 2 s file is in the cache.
      h.idleUntil { h.module.getProgress().getDouble("cached") > 1.99 }
      h.module.clearCache()
      // clearCache empties the shared cache, and progress then reports nothing cached.
      h.idleUntil { TrackPlayerPlaybackService.sharedCache!!.keys.isEmpty() }
      assertEquals(0.0, h.module.getProgress().getDouble("cached"), 0.0)
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun aMissingFileIsASourceError() {
    val h = TrackPlayerHarness()
    // No file exists at this path, so loading fails and one playbackError event is emitted.
    h.module.setMediaItem(map("mediaId" to "x", "url" to "/no/such/file.wav"))
    h.idleUntil { h.events("playbackError").isNotEmpty() }
    assertEquals("source", h.events("playbackError").single().getString("category"))
  }

  @Test
  fun browseTreeIsServedToBrowsersThatPlayItsItems() {
    val h = TrackPlayerHarness()
    // One category holding one playable song is the tree the browser sees.
    h.module.setBrowseTree(array(
      map("mediaId" to "cat", "title" to "Category", "children" to listOf(mapOf("mediaId" to "song", "url" to wav(folder.newFile("s.wav"), 30).path))),
    ))
    // A browser from another app, as a car's or a watch's is.
    val car = object : ContextWrapper(h.app) { override fun getPackageName() = "org.example.car" }
    // Both package names are mapped to the test's uid, so the session sees a browser that claims
    // the other package.
    shadowOf(h.app.packageManager).setPackagesForUid(android.os.Process.myUid(), h.app.packageName, car.packageName)
    // The token names the playback service, and the connection completes asynchronously.
    val future = MediaBrowser.Builder(car, SessionToken(h.app, ComponentName(h.app, TrackPlayerPlaybackService::class.java))).buildAsync()
    h.idleUntil { future.isDone }
    val browser = future.get()
    // done idles until a library result is ready and then returns it.
    fun <T> done(f: ListenableFuture<LibraryResult<T>>) = f.also { h.idleUntil { it.isDone } }.get()
    fun children(id: String): List<MediaItem> = done(browser.getChildren(id, 0, 10, null)).value!!
    val root = done(browser.getLibraryRoot(null)).value!!
    // The root's only child is the category.
    val category = children(root.mediaId).single()
    assertEquals("Category", category.mediaMetadata.title)
    assertTrue(category.mediaMetadata.isBrowsable!!)
    val song = children(category.mediaId).single()
    assertEquals("song", song.mediaId)
    // The song is playable both as a child and when fetched by id.
    assertTrue(song.mediaMetadata.isPlayable!! && done(browser.getItem("song")).value!!.mediaMetadata.isPlayable!!)
    // An unknown id gives ERROR_BAD_VALUE.
    assertEquals(SessionError.ERROR_BAD_VALUE, done(browser.getItem("none")).resultCode)
    assertEquals(LibraryResult.RESULT_SUCCESS, done(browser.subscribe("cat", null)).resultCode)

    // A browser asks for an item by its id alone.
    browser.setMediaItem(MediaItem.Builder().setMediaId("song").build())
    // The item sent by the browser had only an id, so the url it plays comes from the browse tree.
    browser.prepare()
    browser.play()
    h.idleUntil { h.module.getProgress().getDouble("position") > 0 }
    // The module reports the browser's item as the active one.
    assertEquals("song", h.module.getActiveMediaItem()!!.getString("mediaId"))
    // Releasing disconnects the browser before the harness is closed.
    browser.release()
  }
}

/*
 * Robolectric tests that drive the track player through its JS-facing module, a remote
 * MediaController and the playback service, then check the module's getters and the events the
 * harness records by name. Each test builds its own harness; the @After hook runs after every
 * test, passed or failed. Audio comes from WAV files in a temporary folder or from local HTTP
 * servers that each test stops in its finally block. Playback, timers and network run
 * asynchronously, so every check first waits with idleUntil on the state it needs.
 */
package com.norrivo.trackplayer

import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.norrivo.trackplayer.models.MediaItemExtras
import com.norrivo.trackplayer.models.TrackPlayerCastMediaItemConverter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TrackPlayerServiceTest {
  /**
   * JUnit deletes this folder and the WAV files in it after each test.
   */
  @get:Rule val folder = TemporaryFolder()

  @After fun closeHarness() = TrackPlayerHarness.closeOpen()

  /** Robolectric's audio track may play far ahead of the clock: the queue loops to keep playing. */
  private fun playing(h: TrackPlayerHarness, vararg seconds: Int) {
    // Each length becomes one item whose mediaId is its index, so playing(h, 30) queues a single
    // 30 s item with mediaId "0".
    h.module.setMediaItems(array(*seconds.mapIndexed { i, s -> map("mediaId" to "$i", "url" to wav(folder.newFile("$i.wav"), s).path) }.toTypedArray()), 0.0)
    h.module.setRepeatMode("all")
    h.module.play()
    // play() only starts playback, so callers wait until the player reports playing before they
    // act.
    h.idleUntil { h.module.isPlaying() }
  }

  /**
   * Positions are in seconds: a remote seekTo(3000) in milliseconds is checked against 3.0 below.
   */
  private fun position(h: TrackPlayerHarness) = h.module.getProgress().getDouble("position")

  @Test
  fun remoteSeeksFollowTheHandlingAndOnlyCapabilitiesAreOffered() {
    val h = TrackPlayerHarness()
    playing(h, 30)
    // Pausing holds the position still, so the comparison with start below can only pass if the
    // seek was not carried out.
    h.module.pause()
    h.idleUntil { !h.module.isPlaying() }
    h.idle()
    // With handling "js", remote commands become events for the JS side and the player does not
    // act on them.
    h.module.setCommands(map("capabilities" to listOf("seek", "skipForward"), "handling" to "js"))
    // Another app, as a car or watch is: the system knows its package for this process's uid.
    val remoteApp = object : ContextWrapper(h.app) { override fun getPackageName() = "org.example.remote" }
    // The session resolves a caller's package from its uid, so this uid must map to the remote
    // package as well.
    shadowOf(h.app.packageManager).setPackagesForUid(android.os.Process.myUid(), h.app.packageName, remoteApp.packageName)
    val future = MediaController.Builder(remoteApp, SessionToken(h.app, ComponentName(h.app, TrackPlayerPlaybackService::class.java))).buildAsync()
    h.idleUntil { future.isDone }
    val remote = future.get()
    // Only the two listed capabilities are offered: play/pause and skip to next are withheld.
    assertTrue(remote.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM) && remote.isCommandAvailable(Player.COMMAND_SEEK_FORWARD))
    assertFalse(remote.isCommandAvailable(Player.COMMAND_PLAY_PAUSE) || remote.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))

    val start = position(h)
    remote.seekTo(3000)
    h.idleUntil { h.events("remoteSeek").isNotEmpty() }
    assertEquals(3.0, h.events("remoteSeek").single().getDouble("position"), 0.0)
    // Under "js" handling the seek only raised the event: the position is unchanged within 0.01 s.
    assertEquals(start, position(h), 0.01)

    // Hybrid handling with one override: the seek is carried out natively, while skipForward still
    // goes to JS.
    h.module.setCommands(map("handling" to "hybrid", "perCommandHandling" to map("skipForward" to "js")))
    h.idle()
    remote.seekTo(1000)
    remote.seekForward()
    // The two outcomes arrive independently, so the wait needs both of them: the native seek to
    // 1.0 s and the JS event.
    h.idleUntil { h.events("remoteSkipForward").isNotEmpty() && Math.abs(position(h) - 1.0) < 0.01 }
    // The event reports a skip interval of 15 s.
    assertEquals(15.0, h.events("remoteSkipForward").single().getDouble("interval"), 0.0)

    h.module.setCommands(map("handling" to "native"))
    h.idle()
    remote.seekForward()
    h.idleUntil { position(h) > 1.5 }
    // Natively the skip moves 15 s from 1.0 to 16.0, and the paused player stays there.
    assertEquals(16.0, position(h), 0.01)
    remote.release()
  }

  @Test
  fun sleepAfterTimeFadesPausesAndClears() {
    val h = TrackPlayerHarness()
    playing(h, 30)
    h.module.sleepAfterTime(2.0, 1.0)
    h.idle()
    val first = h.module.getSleepTimer()!!
    assertEquals("time", first.getString("type"))
    // A volume below 0.9 while the timer is still pending shows that the fade has begun.
    h.idleUntil { h.module.getVolume() < 0.9 }
    assertTrue(h.module.getSleepTimer()!!.getDouble("remainingSeconds") < first.getDouble("remainingSeconds"))
    h.idleUntil { h.events("sleepTimerTriggered").isNotEmpty() }
    h.idle()
    assertEquals("time", h.events("sleepTimerTriggered").single().getString("type"))
    // Once triggered, the player is paused and the volume is back at 1.0.
    assertEquals(listOf(false, 1.0), listOf(h.module.isPlaying(), h.module.getVolume()))
    assertNull(h.module.getSleepTimer())

    // A 100 s timer cannot fire during the test, so only the cancel can clear it.
    h.module.sleepAfterTime(100.0, 0.0)
    h.idle()
    h.module.cancelSleepTimer()
    h.idle()
    assertNull(h.module.getSleepTimer())
  }

  @Test
  fun sleepAfterMediaItemPausesAtItsEnd() {
    val h = TrackPlayerHarness()
    h.module.setMediaItems(array(map("mediaId" to "a", "url" to wav(folder.newFile("a.wav"), 2).path), map("mediaId" to "b", "url" to wav(folder.newFile("b.wav"), 2).path)), 0.0)
    h.module.sleepAfterMediaItemAtIndex(0.0)
    h.idle()
    // The index was passed as a double but reads back as an int.
    assertEquals(0, h.module.getSleepTimer()!!.getInt("index"))
    h.module.play()
    h.idleUntil { h.events("sleepTimerTriggered").isNotEmpty() }
    h.idle()
    assertEquals("mediaItem", h.events("sleepTimerTriggered").single().getString("type"))
    // Paused as the next item begins.
    assertEquals(listOf(false, 1.0), listOf(h.module.isPlaying(), h.module.getActiveMediaItemIndex()))
    assertNull(h.module.getSleepTimer())
  }

  @Test
  fun progressIsSyncedToJsAndByPostWithTheHeaders() {
    // The server thread appends while the test thread reads, so the list must be thread-safe.
    val posts = CopyOnWriteArrayList<Pair<String?, String>>()
    val sync = server { posts += it.requestHeaders.getFirst("A") to it.requestBody.reader().readText(); it.sendResponseHeaders(204, -1) }
    try {
      // Progress is reported every 0.5 s and sent by POST to the local server with header A set to
      // 1.
      val h = TrackPlayerHarness(map("progressSync" to map("intervalSeconds" to 0.5, "http" to map("url" to sync.url("/p"), "headers" to map("A" to "1")))))
      playing(h, 30)
      h.idleUntil { posts.isNotEmpty() }
      val event = h.events("playbackProgressUpdated").first()
      // The progress event names the playing item and its 30 s length.
      assertEquals(listOf("0", 30.0), listOf(event.getString("mediaId"), event.getDouble("duration")))
      assertTrue(posts.first().second.contains("\"mediaId\":\"0\""))
      h.module.updateProgressSyncHeaders(map("A" to "2"))
      // Later posts carry the replaced header value, while the first post kept the old one.
      h.idleUntil { posts.last().first == "2" }
      assertEquals("1", posts.first().first)
    } finally {
      // A delay of zero stops the server at once.
      sync.stop(0)
    }
  }

  @Test
  fun preloadFillsTheCacheAndCancelStopsIt() {
    val body = wav(folder.newFile("p.wav"), 2).readBytes()
    val slowBody = ByteArray(400_000)
    val slowStarted = java.util.concurrent.atomic.AtomicBoolean()
    val web = server { exchange ->
      val slow = exchange.requestURI.path == "/slow"
      if (slow) slowStarted.set(true)
      // The slow path sends 100 chunks of 4000 bytes, 20 ms apart.
      exchange.sendResponseHeaders(200, (if (slow) slowBody else body).size.toLong())
      if (slow) slowBody.asList().chunked(4000).forEach { exchange.responseBody.write(it.toByteArray()); exchange.responseBody.flush(); Thread.sleep(20) }
      else exchange.responseBody.write(body)
    }
    try {
      // An empty cache map is enough to enable the shared cache read below.
      val h = TrackPlayerHarness(map("cache" to map()))
      val cache = TrackPlayerPlaybackService.sharedCache!!
      h.module.preload(map("url" to web.url("/fast")), 0.0)
      // The cache is keyed by the URL string, so this waits until all bytes of the fast body are
      // stored.
      h.idleUntil { cache.getCachedBytes(web.url("/fast"), 0, body.size.toLong()) == body.size.toLong() }

      val slow = web.url("/slow")
      // The URL is given as a map with a uri, while the cancel below names the same resource by a
      // plain string.
      h.module.preload(map("url" to map("uri" to slow)), 0.0)
      h.idleUntil { slowStarted.get() }
      h.module.cancelPreload(map("url" to slow))
      h.idle()
      // Uncancelled, the slow body would be whole after about 2 s.
      Thread.sleep(3000)
      // Fewer than all 400,000 bytes are cached, so the download stopped early.
      assertTrue(cache.getCachedBytes(slow, 0, 400_000) < 400_000)
    } finally {
      web.stop(0)
    }
  }

  @Test
  fun icyStreamTitleIsEmittedAsArtistAndTitle() {
    val audio = wav(folder.newFile("i.wav"), 2).readBytes()
    // The metadata block is padded to whole 16-byte units: the 29-byte title becomes (29 / 16 + 1)
    // * 16 = 32 bytes.
    val title = "StreamTitle='Artist - Title';".toByteArray().let { it.copyOf((it.size / 16 + 1) * 16) }
    // After every 1000 audio bytes comes a length byte counted in 16-byte units: 2 before the
    // title in the first block, and 0 (no metadata) after every later block.
    val stream = audio.asList().chunked(1000).mapIndexed { i, chunk ->
      chunk.toByteArray() + (if (i == 0) byteArrayOf((title.size / 16).toByte()) + title else byteArrayOf(0))
    }.reduce { a, b -> a + b }
    // A raw socket, so that the header keeps the lower case that radio servers send.
    val icy = java.net.ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"))
    // The server thread accepts one connection, reads the request headers up to the blank line and
    // then writes the whole response.
    kotlin.concurrent.thread {
      icy.accept().use { socket ->
        socket.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.toList()
        // icy-metaint of 1000 matches the chunk size used to build the stream.
        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nicy-metaint: 1000\r\nContent-Length: ${stream.size}\r\n\r\n".toByteArray() + stream)
      }
    }
    try {
      val h = TrackPlayerHarness()
      h.module.setMediaItem(map("mediaId" to "radio", "url" to "http://127.0.0.1:${icy.localPort}/radio"))
      h.module.play()
      h.idleUntil { h.events("metadataReceived").isNotEmpty() }
      val event = h.events("metadataReceived").first()
      // The stream title is split at " - ", giving the artist before it and the title after it.
      assertEquals(listOf("Title", "Artist"), listOf(event.getString("title"), event.getString("artist")))
    } finally {
      icy.close()
    }
  }

  @Test
  fun taskRemovalStopsPlaybackWhenConfigured() {
    val h = TrackPlayerHarness(map("android" to map("taskRemovedBehavior" to "stop")))
    playing(h, 30)
    // Robolectric calls onTaskRemoved directly, as the system would when the app's task is swiped
    // away.
    h.service.onTaskRemoved(Intent())
    h.idle()
    assertFalse(h.module.isPlaying())
    // With the "stop" behaviour, playback stops and the service stops itself.
    assertTrue(shadowOf(h.service).isStoppedBySelf)
  }

  @Test
  fun castConverterKeepsWhatTheDefaultDrops() {
    val converter = TrackPlayerCastMediaItemConverter()
    val extras = android.os.Bundle().apply {
      putDouble("duration", 12.5)
      putBoolean("isLive", true)
      MediaItemExtras.attachToMetadataExtras(this, android.os.Bundle().apply { putBundle("n", android.os.Bundle().apply { putString("k", "v") }) })
    }
    val metadata = MediaMetadata.Builder().setTitle("T").setArtist("A").setAlbumTitle("B")
      .setArtworkUri(android.net.Uri.parse("https://x/a.png")).setExtras(extras).build()
    val item = MediaItem.Builder().setUri("https://x/a.mp3").setMimeType("audio/mpeg").setMediaMetadata(metadata).build()
    // A round trip through the cast queue item must keep the artist, album, artwork, extras and
    // nested custom bundle.
    val back = converter.toMediaItem(converter.toMediaQueueItem(item)).mediaMetadata
    assertEquals(listOf("A", "B", "https://x/a.png"), listOf(back.artist, back.albumTitle, back.artworkUri.toString()))
    assertEquals(12.5, back.extras!!.getDouble("duration"), 0.0)
    assertTrue(back.extras!!.getBoolean("isLive"))
    assertEquals("v", back.extras!!.getBundle(MediaItemExtras.KEY)!!.getBundle("n")!!.getString("k"))

    val plain = MediaItem.Builder().setUri("https://x/b.mp3").setMimeType("audio/mpeg").build()
    // An item without extras adds no "rntp" entry; a null customData also counts as having none.
    assertFalse(converter.toMediaQueueItem(plain).media!!.customData?.has("rntp") ?: false)
  }
}

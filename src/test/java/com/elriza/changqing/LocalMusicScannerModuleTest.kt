/*
 * Tests the local music scanner's three paths: a file-system walk under given roots, a MediaStore
 * query for files added since a time, and a metadata index that looks up each path in MediaStore
 * and reports progress in batches. A FakeMediaStore registered under the "media" authority plays
 * MediaStore, so the module's queries run as SQL against one in-memory table, while the audio
 * files live in a temporary folder. Each result is read after TestPromise.await has run the main
 * looper until the module settles it.
 */
package com.elriza.changqing

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore.Audio.Media
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The device's MediaStore, as the test's part: one audio table that answers SQL selections. */
class FakeMediaStore : ContentProvider() {
  /**
   * Set in onCreate, which Robolectric's buildContentProvider(...).create runs before any add or
   * query.
   */
  lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    // A null path makes an in-memory database, so each test's provider starts empty.
    db = SQLiteDatabase.create(null)
    db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _display_name TEXT, _data TEXT, _size INTEGER, title TEXT, artist TEXT, album TEXT, duration INTEGER, date_added INTEGER, date_modified INTEGER)")
    return true
  }

  /**
   * addedSeconds is in seconds and fills both date columns; 2_000 here is read back as 2_000_000.0
   * ms in mediaAddedAt.
   */
  fun add(path: String, title: String?, artist: String?, album: String?, durationMs: Long, addedSeconds: Long) {
    db.insert("audio", null, ContentValues().apply {
      put(Media.DATA, path)
      put(Media.TITLE, title)
      put(Media.ARTIST, artist)
      put(Media.ALBUM, album)
      put(Media.DURATION, durationMs)
      put(Media.DATE_ADDED, addedSeconds)
      put(Media.DATE_MODIFIED, addedSeconds)
    })
  }

  /**
   * The uri is ignored: any MediaStore uri the module queries reads this one table, with its
   * selection, arguments and sort order passed through.
   */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
    db.query("audio", projection, selection, args, null, null, sortOrder)

  override fun getType(uri: Uri): String? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class LocalMusicScannerModuleTest {
  @get:Rule val folder = TemporaryFolder()
  private val emitter = RecordingEmitter()
  private val module = LocalMusicScannerModule(reactContext(emitter))
  /**
   * Registered under "media", the authority of MediaStore's uris, so the module's content resolver
   * reaches this provider.
   */
  private val mediaStore = Robolectric.buildContentProvider(FakeMediaStore::class.java).create("media").get()

  private fun paths(vararg paths: String): WritableArray = Arguments.createArray().apply { paths.forEach { pushString(it) } }

  private fun items(result: Any?): List<ReadableMap> = (result as ReadableArray).let { a -> (0 until a.size()).map { a.getMap(it) } }

  /**
   * By default a file holds 64 bytes of ones, which are not empty but hold no audio frame, as
   * fake.aac shows below.
   */
  private fun file(name: String, vararg bytes: ByteArray = arrayOf(ByteArray(64) { 1 })) = writeFile(File(folder.root, name), *bytes)

  @Test
  fun scanFindsAudioWithSidecarsAndSkipsExcludedFolders() {
    val root = folder.root.path
    // Ten frames give the expected duration 10 × 1024 / 44100 ≈ 0.232 s asserted below.
    file("song.aac", *Array(10) { adtsFrame() })
    file("song.jpg"); file("song.lrc"); file("a.mp3"); file("b.flac"); file("c.wav"); file("sub/d.m4a")
    // Each of these is expected to be skipped: empty.mp3 has zero bytes, notes.txt is not audio,
    // skip/ is passed as excluded, and listen_cache/ is left out though no argument names it.
    file("empty.mp3", ByteArray(0)); file("notes.txt"); file("skip/e.mp3"); file("listen_cache/f.mp3")

    val promise = TestPromise()
    module.scanAudioFiles(paths("$root/"), paths("$root/skip/"), promise)
    // Results are keyed by name, so the check does not depend on the order of the scan.
    val found = items(promise.await()).associateBy { it.getString("name") }

    assertEquals(setOf("song.aac", "a.mp3", "b.flac", "c.wav", "d.m4a"), found.keys)
    val song = found.getValue("song.aac")
    assertEquals(10 * 1024 / 44100.0, song.getDouble("durationSeconds"), 1e-9)
    assertEquals(10.0, song.getDouble("frameCount"), 0.0)
    // The sidecars match the audio file's base name; a.mp3 has none, so its map lacks the picture
    // key.
    assertEquals("$root/song.jpg", song.getString("picture"))
    assertEquals("$root/song.lrc", song.getString("lyricPath"))
    assertFalse(found.getValue("a.mp3").hasKey("picture"))
    // Progress events carry running counts, and the last ones equal the five files found.
    assertEquals(listOf(1, 5, 5), emitter.named("localMusicScanProgress").map { (it as ReadableMap).getInt("count") })
  }

  @Test
  fun audioInfoReadsAdtsOnly() {
    // Three ADTS frames give frameCount 3.
    val info = TestPromise().also { module.getAudioInfo(file("song.aac", *Array(3) { adtsFrame() }).path, it) }.await() as ReadableMap
    assertEquals(3.0, info.getDouble("frameCount"), 0.0)
    assertTrue(info.getBoolean(""))
    // fake.aac holds only the default bytes, so no frame is read and its duration is 0.
    val none = TestPromise().also { module.getAudioInfo(file("fake.aac").path, it) }.await() as ReadableMap
    assertEquals(0.0, none.getDouble("durationSeconds"), 0.0)
    assertFalse(none.getBoolean(""))
  }

  @Test
  fun newFilesComeFromMediaStoreWithinRootsSinceTheTime() {
    val root = File(folder.root, "music").path
    // A title of "<unknown>" falls back to the file name without extension, "new", a blank album
    // becomes "", and 123_000 ms reads back as 123 s.
    mediaStore.add(file("music/new.mp3").path, "<unknown>", "Singer", " ", 123_000, 2_000)
    mediaStore.add(file("music/old.mp3").path, "Old", null, null, 1, 500)
    mediaStore.add(file("other/out.mp3").path, "Out", null, null, 1, 2_000)
    mediaStore.add(file("music/skip/x.mp3").path, "Skip", null, null, 1, 2_000)

    val promise = TestPromise()
    // The since-time is in ms: 1_000_000 ms is 1_000 s, so old.mp3, added at 500 s, is dropped and
    // new.mp3, at 2_000 s, kept; out.mp3 lies outside the root and x.mp3 under the excluded
    // folder.
    module.scanNewAudioFiles(paths("$root/"), 1_000_000.0, paths("$root/skip/"), promise)
    val item = items(promise.await()).single()
    assertEquals("new", item.getString("title"))
    assertEquals("Singer", item.getString("artist"))
    assertEquals("", item.getString("album"))
    assertEquals(123.0, item.getDouble("durationSeconds"), 0.0)
    assertEquals(2_000_000.0, item.getDouble("mediaAddedAt"), 0.0)
  }

  @Test
  fun metadataIndexReportsInBatchesOfForty() {
    val known = (1..41).map { "/music/$it.mp3" }
    // MediaStore knows these 41 paths, titled T1 to T41, each added at 3 s.
    known.forEachIndexed { i, path -> mediaStore.add(path, "T${i + 1}", "A", "B", 1_000, 3) }
    // The one path that MediaStore lacks waits out the MediaScanner timeout.
    val promise = TestPromise()
    module.indexAudioMetadata(paths(*known.toTypedArray(), "/music/missing.mp3"), promise)
    // The longer wait covers the MediaScanner timeout spent on the missing path.
    val result = promise.await(30_000) as ReadableMap
    // 41 known paths plus one missing path give 42 in total.
    assertEquals(listOf(42, 41, 1), listOf("total", "indexed", "missing").map { result.getInt(it) })
    val progress = emitter.named("localMusicMetadataIndexProgress").map { it as ReadableMap }
    // Events come at the start with no items, after the first full batch of 40, and at the end
    // with the remaining 2, the 41st item and the missing path, so current runs 0, 40, 42.
    assertEquals(listOf(0, 40, 42), progress.map { it.getInt("current") })
    assertEquals(listOf(0, 40, 2), progress.map { it.getArray("items").size() })
    val items = items(result.getArray("items"))
    assertEquals("T41", items[40].getString("title"))
    // MediaStore's date_added of 3 s reads back as 3000 ms.
    assertEquals(3000.0, items[40].getDouble("mediaAddedAt"), 0.0)
    // The missing path still gets an entry, at the end, marked unresolved.
    assertFalse(items[41].getBoolean("metadataResolved"))
  }
}

/*
 * Exposes a React Native module that finds local audio files and hands them to JavaScript as
 * arrays of maps. Full scans walk the given roots breadth-first on the file system and pair each
 * audio file with same-named image and .lrc files in its folder. Incremental scans instead query
 * MediaStore for rows added or modified since a timestamp, then filter them by roots and
 * exclusions. Metadata indexing looks paths up in MediaStore, asks the media scanner to index any
 * it lacks, queries again, and streams the results to JavaScript in batches through progress
 * events. Each public method parses its input on the calling thread, works on a new background
 * thread and settles the promise on the UI queue thread, and they share normalizePath and
 * buildAudioItem so items carry the same keys.
 */
package com.elriza.changqing

import android.database.Cursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class LocalMusicScannerModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * Holds the MediaStore fields read for one file, each null when its column is missing or null;
     * durationMs is in milliseconds, and callers convert mediaAddedAt from seconds to milliseconds
     * before storing it.
     */
    data class MediaMetadata(
        val title: String?,
        val artist: String?,
        val album: String?,
        val durationMs: Long?,
        val mediaAddedAt: Long?
    )

    override fun getName() = "LocalMusicScanner"

    /**
     * Resolves with one item per distinct, non-empty, supported audio file under the roots, and
     * skips roots that do not exist without failing. Running counts go to localMusicScanProgress
     * during the walk.
     */
    @ReactMethod
    fun scanAudioFiles(paths: ReadableArray, excludedPaths: ReadableArray, promise: Promise) {
        // Blank entries are dropped after normalization so an empty root never becomes File("").
        val scanPaths = mutableListOf<String>()
        for (index in 0 until paths.size()) {
            val path = normalizePath(paths.getString(index))
            if (path.isNotEmpty()) {
                scanPaths.add(path)
            }
        }
        val excludedDirectoryPaths = mutableListOf<String>()
        for (index in 0 until excludedPaths.size()) {
            val path = normalizePath(excludedPaths.getString(index))
            if (path.isNotEmpty()) {
                // Trailing slashes are removed so "/a/b/" and "/a/b" compare equal in
                // isExcludedDirectory.
                excludedDirectoryPaths.add(path.trimEnd('/'))
            }
        }

        thread(name = "LocalMusicScanner") {
            try {
                val items = Arguments.createArray()
                // Shared across all roots so that overlapping roots such as "/music" and
                // "/music/pop" report each file once.
                val seenPaths = hashSetOf<String>()
                // The count is passed through scanDirectory and returned, so progress keeps rising
                // across roots instead of restarting at each root.
                var scanned = 0

                for (path in scanPaths) {
                    val root = File(path)
                    if (!root.exists()) continue
                    scanned = scanDirectory(root, seenPaths, items, scanned, excludedDirectoryPaths)
                }

                // Sends the final total, which scanDirectory only emits itself when it is 1 or a
                // multiple of 5.
                emitProgress(scanned)
                reactContext.runOnUiQueueThread {
                    promise.resolve(items)
                }
            } catch (error: Exception) {
                reactContext.runOnUiQueueThread {
                    promise.reject("LOCAL_MUSIC_SCAN_FAILED", error)
                }
            }
        }
    }

    /**
     * Resolves with items for MediaStore rows whose added or modified date is at or after
     * sinceTimestamp, newest modification first. Rows are limited to scanPaths (no limit when that
     * list is empty) and to folders outside the exclusions.
     */
    @ReactMethod
    fun scanNewAudioFiles(paths: ReadableArray, sinceTimestamp: Double, excludedPaths: ReadableArray, promise: Promise) {
        val scanPaths = mutableListOf<String>()
        for (index in 0 until paths.size()) {
            val path = normalizePath(paths.getString(index))
            if (path.isNotEmpty()) {
                scanPaths.add(path)
            }
        }
        val excludedDirectoryPaths = mutableListOf<String>()
        for (index in 0 until excludedPaths.size()) {
            val path = normalizePath(excludedPaths.getString(index))
            if (path.isNotEmpty()) {
                excludedDirectoryPaths.add(path.trimEnd('/'))
            }
        }

        thread(name = "LocalMusicIncrementalScanner") {
            try {
                val items = Arguments.createArray()
                val seenPaths = hashSetOf<String>()
                // MediaStore date columns are in seconds, the timestamp is in milliseconds
                val sinceSeconds = (maxOf(0.0, sinceTimestamp) / 1000.0).toLong()
                // Two copies because the selection has one placeholder per date column.
                val args = arrayOf(sinceSeconds.toString(), sinceSeconds.toString())
                // Counts every returned row, including skipped ones, and feeds only the debug log.
                var rowCount = 0
                val projection = arrayOf(
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATE_ADDED,
                    MediaStore.Audio.Media.DATE_MODIFIED,
                )
                val selection = "(${MediaStore.Audio.Media.DATE_ADDED} >= ? OR ${MediaStore.Audio.Media.DATE_MODIFIED} >= ?)"
                val sortOrder = "${MediaStore.Audio.Media.DATE_MODIFIED} DESC"
                reactContext.contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    args,
                    sortOrder
                )?.use { cursor ->
                    val dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA)
                    val dateAddedIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)
                    val titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)
                    val artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)
                    val albumIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)
                    val durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)
                    while (cursor.moveToNext()) {
                        rowCount++
                        if (dataIndex < 0 || cursor.isNull(dataIndex)) continue
                        val path = normalizePath(cursor.getString(dataIndex))
                        if (path.isEmpty()) continue
                        if (!isPathInScanRoots(path, scanPaths)) continue
                        if (isExcludedDirectory(path, excludedDirectoryPaths)) continue
                        // Drops later rows whose path normalizes to one already taken.
                        if (!seenPaths.add(path)) continue

                        val file = File(path)
                        // MediaStore rows can outlive or lag behind the file, so the file itself
                        // is checked with the same filter as a full scan.
                        if (!file.isFile || file.length() <= 0L || !isSupportedAudio(file.name)) continue
                        val baseName = file.nameWithoutExtension
                        // DATE_ADDED is in seconds and is scaled to milliseconds to match
                        // modifiedTime, e.g. 5 becomes 5000.
                        val mediaAddedAt = if (dateAddedIndex >= 0 && !cursor.isNull(dateAddedIndex)) cursor.getLong(dateAddedIndex) * 1000L else null
                        val metadata = MediaMetadata(
                            title = getCursorString(cursor, titleIndex),
                            artist = getCursorString(cursor, artistIndex),
                            album = getCursorString(cursor, albumIndex),
                            durationMs = getCursorLong(cursor, durationIndex),
                            mediaAddedAt = mediaAddedAt,
                        )

                        // Rows arrive from many folders in date order, so sidecars are found by
                        // listing the parent folder once per file rather than by building maps per
                        // folder as scanDirectory does.
                        items.pushMap(
                            buildAudioItem(
                                file = file,
                                normalizedPath = path,
                                picturePath = findSidecarPath(file.parentFile, baseName, ::isImageFile),
                                lyricPath = findSidecarPath(file.parentFile, baseName, ::isLyricFile),
                                mediaAddedAt = mediaAddedAt,
                                metadata = metadata,
                            )
                        )
                    }
                }

                Log.d("LocalMusicIncremental", "since=$sinceSeconds roots=${scanPaths.size} rows=$rowCount files=${items.size()}")

                reactContext.runOnUiQueueThread {
                    promise.resolve(items)
                }
            } catch (error: Exception) {
                Log.e("LocalMusicIncremental", "query failed", error)
                reactContext.runOnUiQueueThread {
                    promise.reject("LOCAL_MUSIC_INCREMENTAL_SCAN_FAILED", error)
                }
            }
        }
    }

    /**
     * Resolves with total, indexed and missing counts plus all items in request order.
     * localMusicMetadataIndexProgress fires once with current 0, then once per batch of up to 40
     * items. No picture or lyric lookup is done here.
     */
    @ReactMethod
    fun indexAudioMetadata(paths: ReadableArray, promise: Promise) {
        val requestedPaths = mutableListOf<String>()
        val seenPaths = hashSetOf<String>()
        for (index in 0 until paths.size()) {
            val path = normalizePath(paths.getString(index))
            // Duplicate paths collapse to their first occurrence, so total counts distinct paths.
            if (path.isNotEmpty() && seenPaths.add(path)) {
                requestedPaths.add(path)
            }
        }

        thread(name = "LocalMusicMetadataIndexer") {
            try {
                val total = requestedPaths.size
                var processed = 0

                // The empty first event lets JavaScript show 0 of total before any query runs.
                emitMetadataProgress(0, total, Arguments.createArray())

                val metadataMap = hashMapOf<String, MediaMetadata>()
                if (total > 0) {
                    // The first pass uses what MediaStore already holds; only misses go through
                    // the slower media scanner.
                    metadataMap.putAll(queryMediaMetadata(requestedPaths))

                    val unresolvedPaths = requestedPaths.filterNot { metadataMap.containsKey(it) }
                    if (unresolvedPaths.isNotEmpty()) {
                        Log.d("LocalMusicMetadata", "indexing ${unresolvedPaths.size} paths through MediaScanner")
                        // Blocks this background thread until each batch reports or times out;
                        // paths still absent after the second query get items with
                        // metadataResolved false.
                        scanMediaStorePaths(unresolvedPaths)
                        metadataMap.putAll(queryMediaMetadata(unresolvedPaths))
                    }
                }

                val items = Arguments.createArray()
                // Replaced rather than cleared after each emit, because the emitted array is
                // handed to the event.
                var pendingItems = Arguments.createArray()
                requestedPaths.forEach { path ->
                    processed += 1
                    val file = File(path)
                    val metadata = metadataMap[path]
                    val item = buildAudioItem(
                        file = file,
                        normalizedPath = path,
                        picturePath = null,
                        lyricPath = null,
                        mediaAddedAt = metadata?.mediaAddedAt,
                        metadata = metadata,
                    )
                    item.putBoolean("metadataResolved", metadata != null)
                    items.pushMap(item)
                    // A separate copy goes into the progress batch so the same map object is not
                    // placed in both arrays.
                    pendingItems.pushMap(copyAudioItem(item))

                    // Example: 90 paths emit at 40, 80 and 90, the last through processed ==
                    // total. With no paths the loop never runs, so only the initial event is sent.
                    if (pendingItems.size() >= METADATA_INDEX_BATCH_SIZE || processed == total) {
                        emitMetadataProgress(processed, total, pendingItems)
                        pendingItems = Arguments.createArray()
                    }
                }

                val response = Arguments.createMap()
                response.putInt("total", total)
                response.putInt("indexed", metadataMap.size)
                // maxOf keeps missing from going below zero.
                response.putInt("missing", maxOf(0, total - metadataMap.size))
                response.putArray("items", items)

                reactContext.runOnUiQueueThread {
                    promise.resolve(response)
                }
            } catch (error: Exception) {
                Log.e("LocalMusicMetadata", "metadata index failed", error)
                reactContext.runOnUiQueueThread {
                    promise.reject("LOCAL_MUSIC_METADATA_INDEX_FAILED", error)
                }
            }
        }
    }

    /**
     * Resolves with frame-level info for one file. Only names ending in .aac are parsed; any other
     * file, or a parse that yields null, gets the same keys set to zero or false, so JavaScript
     * always reads the same shape.
     */
    @ReactMethod
    fun getAudioInfo(path: String?, promise: Promise) {
        val normalizedPath = normalizePath(path)
        thread(name = "LocalMusicAudioInfo") {
            try {
                val file = File(normalizedPath)
                val audioInfo = if (isAacFile(file.name)) AdtsAudioParser.read(file) else null
                val item = Arguments.createMap()

                if (audioInfo == null) {
                    item.putDouble("durationSeconds", 0.0)
                    item.putDouble("frameCount", 0.0)
                    item.putInt("sampleRate", 0)
                    item.putBoolean("", false)
                    item.putDouble("firstFramePosition", 0.0)
                    item.putDouble("dataEndPosition", 0.0)
                } else {
                    item.putDouble("durationSeconds", audioInfo.durationSeconds)
                    item.putDouble("frameCount", audioInfo.frameCount)
                    item.putInt("sampleRate", audioInfo.sampleRate)
                    item.putBoolean("", true)
                    item.putDouble("firstFramePosition", audioInfo.firstFramePosition)
                    item.putDouble("dataEndPosition", audioInfo.dataEndPosition)
                }

                reactContext.runOnUiQueueThread {
                    promise.resolve(item)
                }
            } catch (error: Exception) {
                reactContext.runOnUiQueueThread {
                    promise.reject("LOCAL_AUDIO_INFO_FAILED", error)
                }
            }
        }
    }

    /**
     * Walks breadth-first with an explicit queue instead of recursion, so deep trees do not grow
     * the call stack, and returns the running count after adding the files found.
     */
    private fun scanDirectory(
        root: File,
        seenPaths: MutableSet<String>,
        result: WritableArray,
        initialScanned: Int,
        excludedDirectoryPaths: List<String>
    ): Int {
        var scanned = initialScanned
        val pendingDirectories = ArrayDeque<File>()
        pendingDirectories.add(root)

        while (pendingDirectories.isNotEmpty()) {
            val directory = pendingDirectories.removeFirst()
            // Subdirectories are checked before they are queued, so this check mainly catches a
            // root that is itself excluded or inside a listen_cache folder.
            if (isExcludedDirectory(normalizePath(directory.absolutePath), excludedDirectoryPaths)) continue
            // listFiles gives null for unreadable or non-directory paths, which are skipped
            // silently.
            val files = directory.listFiles() ?: continue
            // Sidecar maps are filled in a first pass so each audio file in the second pass finds
            // its cover and lyrics by base name whatever the listing order; when two images share
            // a base name, the one listed later wins. Example: song.mp3 next to song.jpg and
            // song.lrc gets both.
            val imageFiles = hashMapOf<String, String>()
            val lyricFiles = hashMapOf<String, String>()

            files.forEach {
                if (!it.isFile) return@forEach
                val baseName = it.nameWithoutExtension
                when {
                    isImageFile(it.name) -> imageFiles[baseName] = normalizePath(it.absolutePath)
                    isLyricFile(it.name) -> lyricFiles[baseName] = normalizePath(it.absolutePath)
                }
            }

            files.forEach { file ->
                if (file.isDirectory) {
                    if (!isExcludedDirectory(normalizePath(file.absolutePath), excludedDirectoryPaths)) {
                        pendingDirectories.add(file)
                    }
                    return@forEach
                }

                if (!file.isFile || file.length() <= 0L || !isSupportedAudio(file.name)) return@forEach

                val filePath = normalizePath(file.absolutePath)
                // Rejects files already reported from an earlier root or directory.
                if (!seenPaths.add(filePath)) return@forEach

                val baseName = file.nameWithoutExtension
                result.pushMap(
                    buildAudioItem(
                        file = file,
                        normalizedPath = filePath,
                        picturePath = imageFiles[baseName],
                        lyricPath = lyricFiles[baseName],
                    )
                )

                scanned += 1
                // Emits at 1, 5, 10, 15 and so on to limit bridge traffic; the caller sends the
                // final count.
                if (scanned == 1 || scanned % 5 == 0) {
                    emitProgress(scanned)
                }
            }
        }

        return scanned
    }

    /**
     * Duration prefers a positive MediaStore value, then the parsed value for .aac files, then 0;
     * e.g. durationMs 183500 gives 183.5 s.
     */
    private fun buildAudioItem(
        file: File,
        normalizedPath: String,
        picturePath: String?,
        lyricPath: String?,
        mediaAddedAt: Long? = null,
        metadata: MediaMetadata? = null,
    ): WritableMap {
        val baseName = file.nameWithoutExtension
        // Parsing reads the file, so every .aac item costs file I/O even when MediaStore already
        // supplies a duration.
        val audioInfo = if (isAacFile(file.name)) AdtsAudioParser.read(file) else null
        val mediaDurationSeconds = metadata?.durationMs?.takeIf { it > 0L }?.let { it.toDouble() / 1000.0 }
        // The metadata's added time wins over the parameter; both are in milliseconds.
        val resolvedMediaAddedAt = metadata?.mediaAddedAt ?: mediaAddedAt

        return Arguments.createMap().apply {
            putString("name", file.name)
            putString("path", normalizedPath)
            putDouble("size", file.length().toDouble())
            putDouble("modifiedTime", file.lastModified().toDouble())
            // Left out rather than set to 0 when unknown, so readers must check for the key, as
            // copyAudioItem does.
            if (resolvedMediaAddedAt != null && resolvedMediaAddedAt > 0L) {
                putDouble("mediaAddedAt", resolvedMediaAddedAt.toDouble())
            }
            // Title falls back to the file name without extension when MediaStore has none or
            // "<unknown>"; artist and album fall back to "".
            putString("title", normalizeMetadataValue(metadata?.title) ?: baseName)
            putString("artist", normalizeMetadataValue(metadata?.artist) ?: "")
            putString("album", normalizeMetadataValue(metadata?.album) ?: "")
            putDouble("durationSeconds", mediaDurationSeconds ?: audioInfo?.durationSeconds ?: 0.0)
            putDouble("frameCount", audioInfo?.frameCount ?: 0.0)
            putInt("sampleRate", audioInfo?.sampleRate ?: 0)
            putBoolean("", audioInfo != null)
            putDouble("firstFramePosition", audioInfo?.firstFramePosition ?: 0.0)
            putDouble("dataEndPosition", audioInfo?.dataEndPosition ?: 0.0)
            if (!picturePath.isNullOrBlank()) putString("picture", picturePath)
            if (!lyricPath.isNullOrBlank()) putString("lyricPath", lyricPath)
            // Only true is set here; indexAudioMetadata sets false for misses, and copyAudioItem
            // reads the key without a hasKey check.
            if (metadata != null) putBoolean("metadataResolved", true)
        }
    }

    /**
     * Copies key by key an item that buildAudioItem made and that has metadataResolved set;
     * numeric keys are read without hasKey checks, so the input must carry them all.
     */
    private fun copyAudioItem(item: WritableMap): WritableMap {
        return Arguments.createMap().apply {
            listOf("name", "path", "title", "artist", "album", "picture", "lyricPath").forEach {
                if (item.hasKey(it) && !item.isNull(it)) {
                    putString(it, item.getString(it))
                }
            }
            putDouble("size", item.getDouble("size"))
            putDouble("modifiedTime", item.getDouble("modifiedTime"))
            putDouble("durationSeconds", item.getDouble("durationSeconds"))
            putDouble("frameCount", item.getDouble("frameCount"))
            putInt("sampleRate", item.getInt("sampleRate"))
            putBoolean("", item.getBoolean(""))
            putDouble("firstFramePosition", item.getDouble("firstFramePosition"))
            putDouble("dataEndPosition", item.getDouble("dataEndPosition"))
            putBoolean("metadataResolved", item.getBoolean("metadataResolved"))
            if (item.hasKey("mediaAddedAt") && !item.isNull("mediaAddedAt")) {
                putDouble("mediaAddedAt", item.getDouble("mediaAddedAt"))
            }
        }
    }

    /**
     * Looks up exact DATA matches in batches of 100 to bound the bound parameters per query. Paths
     * MediaStore does not know are absent from the result, and when two rows share a normalized
     * path the later one wins.
     */
    private fun queryMediaMetadata(paths: List<String>): Map<String, MediaMetadata> {
        if (paths.isEmpty()) return emptyMap()

        val metadataMap = hashMapOf<String, MediaMetadata>()
        val projection = arrayOf(
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_ADDED,
        )

        paths.chunked(MEDIA_STORE_QUERY_BATCH_SIZE).forEach { chunk ->
            val selection = "${MediaStore.Audio.Media.DATA} IN (${chunk.joinToString(",") { "?" }})"
            val args = chunk.toTypedArray()
            reactContext.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                args,
                null
            )?.use { cursor ->
                val dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA)
                val titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)
                val artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)
                val albumIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)
                val durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)
                val dateAddedIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)

                while (cursor.moveToNext()) {
                    // A null or missing DATA value normalizes to "" and is skipped on the next
                    // line.
                    val path = normalizePath(getCursorString(cursor, dataIndex))
                    if (path.isEmpty()) continue
                    metadataMap[path] = MediaMetadata(
                        title = getCursorString(cursor, titleIndex),
                        artist = getCursorString(cursor, artistIndex),
                        album = getCursorString(cursor, albumIndex),
                        durationMs = getCursorLong(cursor, durationIndex),
                        mediaAddedAt = (getCursorLong(cursor, dateAddedIndex) ?: 0L).takeIf { it > 0L }?.times(1000L),
                    )
                }
            }
        }

        return metadataMap
    }

    /**
     * Scans 40 paths at a time; the latch counts down once per completed path, and await blocks up
     * to 15 seconds per batch. A timeout only logs and moves on, so paths finished later are seen
     * only if they land before the next query.
     */
    private fun scanMediaStorePaths(paths: List<String>) {
        paths.chunked(MEDIA_SCANNER_BATCH_SIZE).forEach { chunk ->
            val latch = CountDownLatch(chunk.size)
            MediaScannerConnection.scanFile(
                reactContext,
                chunk.toTypedArray(),
                null
            ) { _, _ ->
                latch.countDown()
            }
            if (!latch.await(MEDIA_SCANNER_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                Log.w("LocalMusicMetadata", "MediaScanner timeout for batch size=${chunk.size}")
            }
        }
    }

    /**
     * Returns null both for a missing column (index -1) and for a null value.
     */
    private fun getCursorString(cursor: Cursor, index: Int): String? {
        return if (index >= 0 && !cursor.isNull(index)) cursor.getString(index) else null
    }

    private fun getCursorLong(cursor: Cursor, index: Int): Long? {
        return if (index >= 0 && !cursor.isNull(index)) cursor.getLong(index) else null
    }

    /**
     * Treats blank values and the "<unknown>" placeholder as absent so the fallbacks in
     * buildAudioItem apply.
     */
    private fun normalizeMetadataValue(value: String?): String? {
        val normalized = value?.trim().orEmpty()
        if (normalized.isEmpty() || normalized.equals("<unknown>", ignoreCase = true)) return null
        return normalized
    }

    private fun normalizePath(path: String?): String {
        val rawPath = path?.trim().orEmpty()
        val fixedPath = if (rawPath.startsWith("file://", ignoreCase = true)) {
            runCatching { Uri.parse(rawPath).path }.getOrNull() ?: rawPath.substringAfter("file://")
        } else {
            rawPath
        }
        return fixedPath
            .replace("/storage/emulated/0/storage/emulated/0", "/storage/emulated/0")
            .trim()
    }

    /**
     * An empty root list places no limit. The "/" suffix keeps root "/music" from matching
     * "/music2/a.mp3"; unlike isExcludedDirectory, this comparison is case-sensitive.
     */
    private fun isPathInScanRoots(path: String, scanPaths: List<String>): Boolean {
        if (scanPaths.isEmpty()) return true
        return scanPaths.any { root ->
            val normalizedRoot = normalizePath(root).trimEnd('/')
            path == normalizedRoot || path.startsWith("$normalizedRoot/")
        }
    }

    /**
     * Takes the first match in listing order, and null when the folder is null, unreadable or has
     * no match.
     */
    private fun findSidecarPath(directory: File?, baseName: String, matches: (String) -> Boolean): String? {
        return directory
            ?.listFiles()
            ?.firstOrNull { it.isFile && it.nameWithoutExtension == baseName && matches(it.name) }
            ?.absolutePath
            ?.let { normalizePath(it) }
    }

    private fun isAacFile(path: String): Boolean {
        val lowerPath = path.lowercase()
        return lowerPath.endsWith(".aac")
    }

    /**
     * Compares extensions case-insensitively, so "Song.FLAC" passes.
     */
    private fun isSupportedAudio(path: String): Boolean {
        val lowerPath = path.lowercase()
        return lowerPath.endsWith(".mp3") ||
            lowerPath.endsWith(".flac") ||
            lowerPath.endsWith(".m4a") ||
            lowerPath.endsWith(".aac") ||
            lowerPath.endsWith(".wav")
    }

    private fun isImageFile(path: String): Boolean {
        val lowerPath = path.lowercase()
        return lowerPath.endsWith(".jpg") ||
            lowerPath.endsWith(".jpeg") ||
            lowerPath.endsWith(".png") ||
            lowerPath.endsWith(".gif") ||
            lowerPath.endsWith(".webp")
    }

    private fun isLyricFile(path: String): Boolean {
        val lowerPath = path.lowercase()
        return lowerPath.endsWith(".lrc")
    }

    /**
     * Paths containing "/.listen_cache" or "/listen_cache" are excluded whatever the list holds.
     * Listed exclusions compare case-insensitively and match the folder itself or anything below
     * it, so "/Music/Skip" excludes "/music/skip/a.mp3".
     */
    private fun isExcludedDirectory(path: String, excludedDirectoryPaths: List<String>): Boolean {
        val lowerPath = path.lowercase()
        if (
            lowerPath.contains("/.listen_cache") ||
            lowerPath.contains("/listen_cache")
        ) {
            return true
        }

        return excludedDirectoryPaths.any { excludedPath ->
            val normalizedExcludedPath = excludedPath.lowercase().trimEnd('/')
            lowerPath == normalizedExcludedPath || lowerPath.startsWith("$normalizedExcludedPath/")
        }
    }

    /**
     * Sends the running file count as localMusicScanProgress.
     */
    private fun emitProgress(count: Int) {
        val progress = Arguments.createMap().apply {
            putInt("count", count)
        }

        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("localMusicScanProgress", progress)
    }

    /**
     * The items array goes into the event, so callers start a new array after each call, as
     * indexAudioMetadata does.
     */
    private fun emitMetadataProgress(current: Int, total: Int, items: WritableArray) {
        val progress = Arguments.createMap().apply {
            putInt("current", current)
            putInt("total", total)
            putArray("items", items)
        }

        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("localMusicMetadataIndexProgress", progress)
    }

    /**
     * Batch sizes and the per-batch wait used by the metadata indexing path.
     */
    companion object {
        private const val MEDIA_SCANNER_BATCH_SIZE = 40
        private const val MEDIA_STORE_QUERY_BATCH_SIZE = 100
        private const val MEDIA_SCANNER_TIMEOUT_SECONDS = 15L
        private const val METADATA_INDEX_BATCH_SIZE = 40
    }
}

/*
 * Bridges React Native calls to a Media3 MediaController that is connected to
 * TrackPlayerPlaybackService, and relays that controller's player callbacks back to JS as events.
 * Some commands call Player methods on the controller directly. Others send named SessionCommands
 * whose Bundle carries the arguments for the service to act on. Config, browse tree and header
 * changes are first written with store(context), and then an empty command tells the service they
 * changed. Until setupPlayer's asynchronous build publishes a controller, and again after destroy,
 * controller-dependent calls do nothing and blocking getters return fixed defaults. The module
 * registers itself as the controller's listener, and metadata events are deduplicated through
 * lastMediaMetadata, which each item transition resets.
 */
package com.norrivo.trackplayer

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.norrivo.trackplayer.extensions.emitEvent
import com.norrivo.trackplayer.models.BrowseTree
import com.norrivo.trackplayer.models.IsPlayingChangedEvent
import com.norrivo.trackplayer.models.MediaHeaders
import com.norrivo.trackplayer.models.MediaItemTransitionEvent
import com.norrivo.trackplayer.models.MediaMetadataChangedEvent
import com.norrivo.trackplayer.models.PlaybackErrorEvent
import com.norrivo.trackplayer.models.PlaybackStateChangedEvent
import com.norrivo.trackplayer.models.PlayerConfig
import com.norrivo.trackplayer.models.QueueChangedEvent
import com.norrivo.trackplayer.models.TrackPlayerMediaItem
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.google.common.util.concurrent.MoreExecutors
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Serves as both the JS-facing module and the Player.Listener of the controller it builds, so one
 * instance issues commands and also receives the callbacks those commands cause; context is used
 * to emit events, store config and read preferences.
 */
class TrackPlayerModule(internal val context: ReactApplicationContext) :
    TrackPlayerSpec(context), Player.Listener {

    companion object {
        /**
         * Name under which JS looks up this module; getName returns it.
         */
        const val NAME = "TrackPlayer"
        /**
         * Shared-preferences file that getSleepTimer reads the stored sleep timer state from.
         */
        const val PLAYER_PREFS_NAME = "TrackPlayerPrefs"
    }

    /**
     * Holds the current MediaController or null; every command and getter reaches the player
     * through its run or sync blocks, which receive that nullable controller, and sync returns the
     * block's result to the caller.
     */
    private val controller = MainThreadMediaController()
    // Last metadata event sent to JS, used to drop duplicate updates.
    private var lastMediaMetadata: MediaMetadataChangedEvent? = null

    override fun getName(): String = NAME

    // ── Setup ───────────────────────────────────────────────────────────────

    @ReactMethod
    override fun setupPlayer(map: ReadableMap) {
        TrackPlayerPlaybackService.reactContext = context
        // The parsed config is persisted rather than handed to the controller; setCommands and
        // updateProgressSyncHeaders later load this stored copy, change one part and store it
        // again.
        val config = PlayerConfig.fromReadableMap(map)
        config.store(context)

        controller.run {
            // The token names the playback service by component, so the controller built from it
            // connects to that service's media session.
            val sessionToken = SessionToken(context, ComponentName(context, TrackPlayerPlaybackService::class.java))
            // buildAsync returns a future; its listener runs on directExecutor, i.e. on whatever
            // thread completes the future, and future.get() inside it returns at once because the
            // future is already done.
            MediaController.Builder(context, sessionToken)
                .buildAsync()
                .also { future ->
                    future.addListener({
                        val mc = future.get()
                        // A controller from an earlier setupPlayer is let go, or both would forward
                        // every player event to JS.
                        this@TrackPlayerModule.controller.get()?.run {
                            removeListener(this@TrackPlayerModule)
                            release()
                        }
                        // The listener is attached before the controller is published with set, so
                        // callbacks are already flowing by the time other methods can use the new
                        // controller.
                        mc.addListener(this@TrackPlayerModule)
                        this@TrackPlayerModule.controller.set(mc)
                        // Ask the service to reload the browse tree.
                        mc.sendCustomCommand(
                            SessionCommand("trackplayer.update_browse_tree", Bundle.EMPTY),
                            Bundle.EMPTY
                        )
                    }, MoreExecutors.directExecutor())
                }
        }
    }

    // ── Playback ────────────────────────────────────────────────────────────

    @ReactMethod
    override fun play() {
        // Transport commands are sent as custom SessionCommands with empty arguments rather than
        // as Player calls, leaving the service to carry them out; with no controller the call is
        // simply dropped.
        controller.run { it?.sendCustomCommand(SessionCommand("trackplayer.play", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun pause() {
        controller.run { it?.sendCustomCommand(SessionCommand("trackplayer.pause", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun stop() {
        controller.run { it?.sendCustomCommand(SessionCommand("trackplayer.stop", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun seekTo(position: Double) {
        // JS seconds become whole milliseconds under positionMs; toLong truncates, so 12.3456 s is
        // sent as 12345 ms.
        controller.run { it?.sendCustomCommand(SessionCommand("trackplayer.seek_to", Bundle.EMPTY), Bundle().apply { putLong("positionMs", (position * 1000).toLong()) }) }
    }

    @ReactMethod
    override fun seekBy(offset: Double) {
        // Unlike seekTo, the offset is passed on unconverted, as seconds, under the offsetSeconds
        // key.
        controller.run { it?.sendCustomCommand(SessionCommand("trackplayer.seek_by", Bundle.EMPTY), Bundle().apply { putDouble("offsetSeconds", offset) }) }
    }

    @ReactMethod
    override fun skipToNext() {
        controller.run { it?.sendCustomCommand(SessionCommand("trackplayer.seek_to_next", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun skipToPrevious() {
        controller.run { it?.sendCustomCommand(SessionCommand("trackplayer.seek_to_previous", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun skipToIndex(index: Double) {
        controller.run { mc ->
            if (mc == null) return@run
            // JS numbers arrive as Double and toInt truncates toward zero, so 2.9 selects index 2
            // and -0.5 becomes 0, which then passes the range check.
            val idx = index.toInt()
            // An index outside the queue is ignored instead of being passed to Media3; a valid one
            // starts that item from position 0.
            if (idx >= 0 && idx < mc.mediaItemCount) mc.seekTo(idx, 0)
        }
    }

    @ReactMethod
    override fun retry() {
        // With Media3, prepare on a player left idle after an error loads the current item again,
        // which is how a failed item is retried.
        controller.run { it?.prepare() }
    }

    @ReactMethod
    override fun clearCache() {
        // The cache is cleared off the calling thread, on a fresh single-thread executor for each
        // call, shut down so that its thread ends once the task is done.
        Executors.newSingleThreadExecutor().apply {
            execute { TrackPlayerPlaybackService.clearCache() }
            shutdown()
        }
    }

    @ReactMethod
    override fun setPlaybackSpeed(speed: Double) {
        // The speed is passed through without a range check, only narrowed to Float.
        controller.run { it?.setPlaybackSpeed(speed.toFloat()) }
    }

    @ReactMethod
    override fun setVolume(volume: Double) {
        // Volume is clamped to the 0–1 range Media3 accepts, so 1.5 becomes 1.0 and -0.2 becomes
        // 0.0.
        controller.run { it?.volume = volume.toFloat().coerceIn(0f, 1f) }
    }

    // ── Queue ───────────────────────────────────────────────────────────────

    @ReactMethod
    override fun setMediaItem(map: ReadableMap) {
        // The JS map is converted into a Media3 MediaItem before the controller block runs.
        val item = TrackPlayerMediaItem.fromReadableMap(map)
        controller.run { mc ->
            mc?.setMediaItem(item.asMediaItem(context))
            mc?.prepare()  // required — without prepare() playbackState stays IDLE
        }
        // QueueChangedEvent carries no data and is emitted after the controller block is handed
        // off, whether or not a controller exists; the other queue methods follow the same
        // pattern.
        emitEvent(context, QueueChangedEvent())
    }

    @ReactMethod
    override fun setMediaItems(data: ReadableArray, startIndex: Double) {
        val items = readableArrayToMediaItems(data)
        // startIndex is truncated to Int and the start position is fixed at 0 ms.
        controller.run { mc ->
            mc?.setMediaItems(items, startIndex.toInt(), 0)
            mc?.prepare()  // required — without prepare() playbackState stays IDLE
        }
        emitEvent(context, QueueChangedEvent())
    }

    @ReactMethod
    override fun addMediaItem(map: ReadableMap) {
        val mcItem = TrackPlayerMediaItem.fromReadableMap(map).asMediaItem(context)
        controller.run { it?.addMediaItem(mcItem) }
        emitEvent(context, QueueChangedEvent())
    }

    @ReactMethod
    override fun addMediaItems(data: ReadableArray) {
        // Null entries are skipped by readableArrayToMediaItems, so the added list can be shorter
        // than the JS array.
        val items = readableArrayToMediaItems(data)
        controller.run { it?.addMediaItems(items) }
        emitEvent(context, QueueChangedEvent())
    }

    @ReactMethod
    override fun insertMediaItem(index: Double, map: ReadableMap) {
        val mcItem = TrackPlayerMediaItem.fromReadableMap(map).asMediaItem(context)
        // In Media3 an index larger than the queue size appends the item at the end.
        controller.run { it?.addMediaItem(index.toInt(), mcItem) }
        emitEvent(context, QueueChangedEvent())
    }

    @ReactMethod
    override fun insertMediaItems(index: Double, data: ReadableArray) {
        val items = readableArrayToMediaItems(data)
        controller.run { it?.addMediaItems(index.toInt(), items) }
        emitEvent(context, QueueChangedEvent())
    }

    @ReactMethod
    override fun removeMediaItem(index: Double) {
        controller.run { it?.removeMediaItem(index.toInt()) }
        emitEvent(context, QueueChangedEvent())
    }

    @ReactMethod
    override fun removeMediaItems(fromIndex: Double, toIndex: Double) {
        // Media3 treats toIndex as exclusive, so (1, 3) removes the items at indices 1 and 2.
        controller.run { it?.removeMediaItems(fromIndex.toInt(), toIndex.toInt()) }
        emitEvent(context, QueueChangedEvent())
    }

    @ReactMethod
    override fun clear() {
        controller.run { it?.clearMediaItems() }
        emitEvent(context, QueueChangedEvent())
    }

    @ReactMethod
    override fun replaceMediaItem(index: Double, map: ReadableMap) {
        val mcItem = TrackPlayerMediaItem.fromReadableMap(map).asMediaItem(context)
        controller.run { it?.replaceMediaItem(index.toInt(), mcItem) }
        emitEvent(context, QueueChangedEvent())
    }

    @ReactMethod
    override fun moveMediaItem(fromIndex: Double, toIndex: Double) {
        controller.run { it?.moveMediaItem(fromIndex.toInt(), toIndex.toInt()) }
        emitEvent(context, QueueChangedEvent())
    }

    /**
     * Changes only the metadata of one queued item; keys absent from the JS map keep their current
     * values.
     */
    @ReactMethod
    override fun updateMetadata(index: Double, metadata: ReadableMap) {
        // Merge the provided fields over the item's current metadata and replace the item
        // in a single controller call.
        controller.run { mc ->
            if (mc == null) return@run
            val rawIdx = index.toInt()
            // Same bounds check as skipToIndex: an index outside the queue leaves it unchanged
            // without any error.
            if (rawIdx < 0 || rawIdx >= mc.mediaItemCount) return@run
            val existingItem = mc.getMediaItemAt(rawIdx)
            val existing = existingItem.mediaMetadata
            // populate copies every set field of the existing metadata, so fields this method does
            // not handle, such as genre, survive the rebuild.
            val merged = MediaMetadata.Builder().populate(existing).apply {
                // Only override what the caller explicitly passes; absent keys are left as-is.
                if (metadata.hasKey("title")) setTitle(metadata.getString("title"))
                if (metadata.hasKey("artist")) setArtist(metadata.getString("artist"))
                if (metadata.hasKey("albumTitle")) setAlbumTitle(metadata.getString("albumTitle"))
                if (metadata.hasKey("artworkUrl")) {
                    // A key sent with a null value clears that field, since getString then yields
                    // null; for artworkUrl the let turns that null into a null URI.
                    setArtworkUri(metadata.getString("artworkUrl")?.let { Uri.parse(it) })
                }
            }.build()
            // buildUpon keeps the item's id, URI and other settings, so the replacement differs
            // from the queued item only in its metadata.
            val newItem = existingItem.buildUpon().setMediaMetadata(merged).build()
            mc.replaceMediaItem(rawIdx, newItem)
        }
    }

    // ── Getters (blocking) ──────────────────────────────────────────────────

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getPlaybackState(): String = controller.sync { mc ->
        if (mc == null) return@sync "idle"
        // Any state outside the three named ones, i.e. STATE_IDLE, maps to idle;
        // onPlaybackStateChanged repeats this mapping and the two must stay in step for JS to see
        // the same names.
        when (mc.playbackState) {
            Player.STATE_BUFFERING -> "buffering"
            Player.STATE_READY -> "ready"
            Player.STATE_ENDED -> "ended"
            else -> "idle"
        }
    }

    /**
     * Blocking getters fall back to defaults when no controller exists: false here, 1.0 for speed
     * and volume, null for the active item and its index, an empty array for the queue.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun isPlaying(): Boolean = controller.sync { it?.isPlaying ?: false }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getProgress(): WritableMap = controller.sync { mc ->
        Arguments.createMap().apply {
            if (mc == null) {
                putDouble("position", 0.0)
                putDouble("duration", 0.0)
                putDouble("buffered", 0.0)
                putDouble("cached", 0.0)
                return@apply
            }
            // While the duration is unknown, Media3 reports C.TIME_UNSET, which is negative. It is
            // reported as 0, and the rawDuration <= 0 guard then forces cached to 0.
            val rawDuration = mc.duration
            // Media3 positions are milliseconds, divided by 1000.0 here, so 90500 ms is reported
            // as 90.5.
            putDouble("position", mc.currentPosition / 1000.0)
            val durationSec = rawDuration.coerceAtLeast(0) / 1000.0
            putDouble("duration", durationSec)
            putDouble("buffered", mc.bufferedPosition / 1000.0)
            // Cached portion from the shared SimpleCache, expressed in seconds.
            // Only meaningful for streams with a known content length.
            val cache = TrackPlayerPlaybackService.sharedCache
            // The current item's URI string is the key for both cache lookups below; no URI yields
            // 0 cached.
            val url = mc.currentMediaItem?.localConfiguration?.uri?.toString()
            putDouble(
                "cached",
                if (cache == null || url == null || rawDuration <= 0) 0.0 else {
                    // getContentLength returns a non-positive value when the length is unknown,
                    // and the next check then reports 0.
                    val length = ContentMetadata.getContentLength(cache.getContentMetadata(url))
                    if (length > 0) {
                        // Counts cached bytes in the range from 0 to length; with 10,000,000 bytes
                        // total, 2,500,000 cached and a 240 s duration, this reports 0.25 × 240 =
                        // 60 s.
                        val cachedBytes = cache.getCachedBytes(url, 0L, length)
                        val cachedFraction = cachedBytes.toDouble() / length
                        cachedFraction * durationSec
                    } else 0.0
                }
            )
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getPlaybackSpeed(): Double = controller.sync { it?.playbackParameters?.speed?.toDouble() ?: 1.0 }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getVolume(): Double = controller.sync { it?.volume?.toDouble() ?: 1.0 }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getActiveMediaItem(): WritableMap? = controller.sync { mc ->
        val item = mc?.currentMediaItem ?: return@sync null
        // Uses the same fromMediaItem conversion as getQueue and the transition event, so JS sees
        // one shape of item everywhere.
        TrackPlayerMediaItem.fromMediaItem(item).toWritableMap()
    }

    /**
     * An empty queue gives null rather than the index Media3 still reports for it.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getActiveMediaItemIndex(): Double? = controller.sync { mc ->
        if (mc == null || mc.mediaItemCount == 0) null else mc.currentMediaItemIndex.toDouble()
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getQueue(): WritableArray = controller.sync { mc ->
        Arguments.createArray().apply {
            if (mc != null) {
                // Items are read one by one by index, so the array order matches the controller's
                // queue order.
                for (i in 0 until mc.mediaItemCount) {
                    pushMap(TrackPlayerMediaItem.fromMediaItem(mc.getMediaItemAt(i)).toWritableMap())
                }
            }
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getRepeatMode(): String = controller.sync {
        // A null controller falls into the else branch, so "off" is also the default.
        when (it?.repeatMode) {
            Player.REPEAT_MODE_ONE -> "one"
            Player.REPEAT_MODE_ALL -> "all"
            else -> "off"
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun isShuffleEnabled(): Boolean = controller.sync { it?.shuffleModeEnabled ?: false }

    // ── Config ──────────────────────────────────────────────────────────────

    @ReactMethod
    override fun setCommands(commands: ReadableMap) {
        // The commands are stored before the update command is sent, because the command's bundle
        // is empty and carries none of them.
        val updated = PlayerConfig().load(context).withCommands(commands)
        updated.store(context)
        controller.run {
            it?.sendCustomCommand(
                SessionCommand("trackplayer.update_commands", Bundle.EMPTY),
                Bundle.EMPTY
            )
        }
    }

    @ReactMethod
    override fun setRepeatMode(mode: String) {
        controller.run {
            // Any other string, including wrong case, maps to REPEAT_MODE_OFF.
            it?.repeatMode = when (mode) {
                "one" -> Player.REPEAT_MODE_ONE
                "all" -> Player.REPEAT_MODE_ALL
                else -> Player.REPEAT_MODE_OFF
            }
        }
    }

    @ReactMethod
    override fun setShuffleEnabled(enabled: Boolean) {
        controller.run { it?.shuffleModeEnabled = enabled }
    }

    // ── Browse tree ──────────────────────────────────────────────────────────

    @ReactMethod
    override fun setBrowseTree(categories: ReadableArray) {
        // The tree reaches the service only through storage: the command bundle is empty and
        // merely signals that the stored tree changed.
        BrowseTree.fromReadableArray(categories).store(context)
        controller.run {
            it?.sendCustomCommand(
                SessionCommand("trackplayer.update_browse_tree", Bundle.EMPTY),
                Bundle.EMPTY
            )
        }
    }

    // ── Progress sync headers ────────────────────────────────────────────────

    @ReactMethod
    override fun updateProgressSyncHeaders(headers: ReadableMap) {
        val current = PlayerConfig().load(context)
        // Keys whose value reads as null are left out of the stored map.
        val map = mutableMapOf<String, String>()
        val iter = headers.keySetIterator()
        while (iter.hasNextKey()) {
            val key = iter.nextKey()
            headers.getString(key)?.let { map[key] = it }
        }
        // The new map replaces all earlier headers rather than merging with them, so a key left
        // out of this call is dropped.
        current.copy(progressSyncHttpHeaders = map).store(context)
        controller.run {
            it?.sendCustomCommand(
                SessionCommand("trackplayer.update_progress_sync_headers", Bundle.EMPTY),
                Bundle.EMPTY
            )
        }
    }

    // ── Sleep timer ──────────────────────────────────────────────────────────

    @ReactMethod
    override fun sleepAfterTime(seconds: Double, fadeOutSeconds: Double) {
        controller.run {
            it?.sendCustomCommand(
                SessionCommand("trackplayer.sleep_after_time", Bundle.EMPTY),
                Bundle().apply {
                    // Both durations stay in seconds; any countdown and fade are the service's
                    // work.
                    putDouble("seconds", seconds)
                    putDouble("fadeOutSeconds", fadeOutSeconds)
                }
            )
        }
    }

    @ReactMethod
    override fun sleepAfterMediaItemAtIndex(index: Double) {
        controller.run {
            // The JS index is truncated to Int and sent unchecked.
            it?.sendCustomCommand(
                SessionCommand("trackplayer.sleep_after_media_item", Bundle.EMPTY),
                Bundle().apply { putInt("index", index.toInt()) }
            )
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getSleepTimer(): WritableMap? {
        // Read SharedPreferences directly — no async MediaController initialization required.
        val raw = context.getSharedPreferences(PLAYER_PREFS_NAME, android.content.Context.MODE_PRIVATE)
            .getString("sleep_timer_state", null) ?: return null
        // The stored JSON has a type; "time" reads remainingSeconds and fadeOutSeconds, any other
        // type reads index.
        return try {
            val json = JSONObject(raw)
            val type = json.getString("type")
            Arguments.createMap().apply {
                putString("type", type)
                if (type == "time") {
                    putDouble("remainingSeconds", json.getDouble("remainingSeconds"))
                    putDouble("fadeOutSeconds", json.getDouble("fadeOutSeconds"))
                } else {
                    putInt("index", json.getInt("index"))
                }
            }
        } catch (e: Exception) {
            // Malformed JSON or a missing field makes org.json throw, and the getter then reports
            // no timer.
            null
        }
    }

    @ReactMethod
    override fun cancelSleepTimer() {
        controller.run {
            it?.sendCustomCommand(
                SessionCommand("trackplayer.cancel_sleep_timer", Bundle.EMPTY),
                Bundle.EMPTY
            )
        }
    }

    // ── Preload ──────────────────────────────────────────────────────────────

    @ReactMethod
    override fun preload(item: ReadableMap, duration: Double) {
        // An item without a usable url returns before contacting the service; only the resolved
        // URL string is sent.
        val url = extractUrl(item) ?: return
        controller.run {
            it?.sendCustomCommand(
                SessionCommand("trackplayer.preload", Bundle.EMPTY),
                Bundle().apply { putString("uri", url) }
            )
        }
    }

    @ReactMethod
    override fun cancelPreload(item: ReadableMap) {
        val url = extractUrl(item) ?: return
        controller.run {
            it?.sendCustomCommand(
                SessionCommand("trackplayer.cancel_preload", Bundle.EMPTY),
                Bundle().apply { putString("uri", url) }
            )
        }
    }

    private fun extractUrl(item: ReadableMap): String? {
        // `url` may be a string or a map with a `uri` field; any other shape yields null.
        if (!item.hasKey("url")) return null
        val dynamic = item.getDynamic("url")
        val raw: String? = when (dynamic.type) {
            ReadableType.String -> dynamic.asString()
            ReadableType.Map -> item.getMap("url")?.getString("uri")
            else -> null
        }
        // Both accepted shapes go through resolveAssetUrl before use, the same resolution media
        // items get.
        return raw?.let { TrackPlayerMediaItem.resolveAssetUrl(context, it) }
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    @ReactMethod
    override fun destroy() {
        // The destroy command goes out while the controller is still connected; then the listener
        // is removed and the controller released, and the field is cleared last so later calls see
        // null.
        controller.run { mc ->
            mc?.sendCustomCommand(
                SessionCommand("trackplayer.destroy_service", Bundle.EMPTY),
                Bundle.EMPTY
            )
            mc?.removeListener(this@TrackPlayerModule)
            mc?.release()
            this@TrackPlayerModule.controller.set(null)
        }
        // Runs outside the controller block, so the service is stopped even when no controller was
        // ever connected.
        context.stopService(Intent(context, TrackPlayerPlaybackService::class.java))
        MediaHeaders.clear()
    }

    // Required stubs for NativeEventEmitter pattern
    override fun addListener(eventType: String) {}
    /**
     * These overrides accept the emitter's subscribe calls and keep no count.
     */
    override fun removeListeners(count: Double) {}

    // ── Player.Listener ──────────────────────────────────────────────────────

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        emitEvent(context, IsPlayingChangedEvent(isPlaying))
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Reset the dedup state so the next metadata event for the new item is always emitted.
        lastMediaMetadata = null
        // Returns after resetting the dedup state if no controller is held, so no transition event
        // is sent then.
        val controller = controller.get() ?: return
        // A null mediaItem, as when the queue becomes empty, is sent as a null item map; the index
        // is read from the controller because the callback does not supply it.
        val itemMap = mediaItem?.let { TrackPlayerMediaItem.fromMediaItem(it).toWritableMap() }
        emitEvent(context, MediaItemTransitionEvent(itemMap, controller.currentMediaItemIndex))
    }

    override fun onPlayerError(error: PlaybackException) {
        // The message falls back to a fixed text when the exception has none.
        emitEvent(context, PlaybackErrorEvent(
            classifyError(error),
            error.message ?: "Unknown playback error"
        ))
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        val state = when (playbackState) {
            Player.STATE_BUFFERING -> "buffering"
            Player.STATE_READY -> "ready"
            Player.STATE_ENDED -> "ended"
            else -> "idle"
        }
        emitEvent(context, PlaybackStateChangedEvent(state))
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        // Only these five fields are compared, so a change to any other metadata field gives an
        // event equal to the last one, and nothing is sent.
        val event = MediaMetadataChangedEvent(
            title = mediaMetadata.title?.toString(),
            artist = mediaMetadata.artist?.toString(),
            albumTitle = mediaMetadata.albumTitle?.toString(),
            artworkUri = mediaMetadata.artworkUri?.toString(),
            genre = mediaMetadata.genre?.toString()
        )
        // Skip updates with no field set, and updates identical to the last emitted event.
        if (event.title == null && event.artist == null && event.albumTitle == null
            && event.artworkUri == null && event.genre == null
        ) return
        // Two callbacks carrying the same title and artist yield one event, unless an item
        // transition cleared lastMediaMetadata between them.
        if (event == lastMediaMetadata) return
        lastMediaMetadata = event
        emitEvent(context, event)
    }

    /**
     * Maps [PlaybackException] error codes to the categories
     * "network", "source", "renderer" or "unknown".
     */
    private fun classifyError(error: PlaybackException): String = when (error.errorCode) {
        // Behind live window, timeout
        PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW, PlaybackException.ERROR_CODE_TIMEOUT -> "network"

        // IO: unspecified, connection failed, connection timeout
        in PlaybackException.ERROR_CODE_IO_UNSPECIFIED..PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "network"

        // IO: HTTP content type/status, file not found, permission, cleartext, read position
        in PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE..PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE -> "source"

        // Parsing: malformed or unsupported container/manifest
        in PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED..PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> "source"

        // Decoding
        in PlaybackException.ERROR_CODE_DECODER_INIT_FAILED..PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED -> "renderer"

        // Audio track
        in PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED..PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED -> "renderer"

        // DRM
        in PlaybackException.ERROR_CODE_DRM_UNSPECIFIED..PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED -> "source"

        else -> "unknown"
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun readableArrayToMediaItems(arr: ReadableArray): List<MediaItem> {
        val result = mutableListOf<MediaItem>()
        for (i in 0 until arr.size()) {
            // Null entries are skipped, so [a, null, b] yields two items and later indices shift
            // down by one.
            val map = arr.getMap(i) ?: continue
            result += TrackPlayerMediaItem.fromReadableMap(map).asMediaItem(context)
        }
        return result
    }

}

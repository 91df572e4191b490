/*
 * Runs the playback side of the track player as a Media3 library service. onCreate loads the
 * stored config and browse tree, opens an optional shared disk cache, builds the ExoPlayer with
 * its listener, wraps it in RemotePlayer for the library session, lets a cast player take over
 * when one can be made, and sets up the notification. The app's own controller drives it through
 * "trackplayer." custom commands routed to onCommand, while other controllers get only the player
 * commands that remoteCommands allows. Sleep timer state goes to shared preferences, and progress,
 * remote seek and stream metadata events reach JS through the companion's reactContext. Timers run
 * on a main-looper handler; preloads and HTTP posts run on a cached thread pool.
 */
package com.norrivo.trackplayer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.common.ForwardingPlayer
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.gms.cast.framework.CastContext
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.norrivo.trackplayer.extensions.emitEvent
import com.norrivo.trackplayer.models.BrowseTree
import com.norrivo.trackplayer.models.EmitEvent
import com.norrivo.trackplayer.models.MediaHeaders
import com.norrivo.trackplayer.models.PlaybackProgressUpdatedEvent
import com.norrivo.trackplayer.models.PlayerCommand
import com.norrivo.trackplayer.models.PlayerConfig
import com.norrivo.trackplayer.models.RemoteControlHandling
import com.norrivo.trackplayer.models.RemoteSeekEvent
import com.norrivo.trackplayer.models.RemoteSkipBackwardEvent
import com.norrivo.trackplayer.models.RemoteSkipForwardEvent
import com.norrivo.trackplayer.models.SleepTimerTriggeredEvent
import com.norrivo.trackplayer.models.StreamMetadataExtractor
import com.norrivo.trackplayer.models.TaskRemovedBehavior
import com.norrivo.trackplayer.models.TrackPlayerCastMediaItemConverter
import com.norrivo.trackplayer.models.WakeMode
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Plays the queue that TrackPlayerModule's MediaController sends, with one ExoPlayer built from
 * the stored PlayerConfig, and serves the stored BrowseTree to media browsers. Controllers outside
 * the app (notification, lock screen, headset, car) reach the player through [RemotePlayer].
 */
class TrackPlayerPlaybackService : MediaLibraryService() {
    /**
     * These fields live beyond any one service instance, so a new instance finds the previous
     * cache and the module's context here.
     */
    companion object {
        const val ROOT_ID = "/"
        /**
         * The app controller's custom actions start with this prefix; onCustomCommand strips it
         * before onCommand matches the rest.
         */
        private const val COMMAND_PREFIX = "trackplayer."
        /**
         * The sleep timer checks its remaining time four times a second, which is also how often
         * the fade steps the volume and the stored state is rewritten.
         */
        private const val SLEEP_TICK_MS = 250L

        /** The cache the player reads through, keyed by URI string; null without a cache section. */
        @Volatile var sharedCache: SimpleCache? = null
            /**
             * Only onCreate replaces the cache, and it releases the old one first.
             */
            private set

        /** The module's context, through which the service's own events reach JS. */
        @Volatile var reactContext: ReactApplicationContext? = null

        /**
         * Removes every cached resource but leaves the cache open; it does nothing when no cache
         * is configured. The keys are copied into a list before removal starts.
         */
        fun clearCache() {
            val cache = sharedCache ?: return
            cache.keys.toList().forEach { cache.removeResource(it) }
        }
    }

    /**
     * Loaded in onCreate and reloaded by update_commands and update_progress_sync_headers;
     * everything else reads whatever was loaded last.
     */
    private lateinit var config: PlayerConfig
    private lateinit var browseTree: BrowseTree
    private lateinit var player: ExoPlayer
    private lateinit var remotePlayer: RemotePlayer
    private lateinit var session: MediaLibrarySession
    /**
     * Set only when castPlayer() could build one; its presence alone does not mean casting, which
     * activePlayer decides by the session's player.
     */
    private var castPlayer: CastPlayer? = null
    /**
     * Kept so preload writes with the same cache and key rule that playback reads with; null
     * without a cache, which makes preload do nothing.
     */
    private var cacheDataSourceFactory: CacheDataSource.Factory? = null
    /**
     * Lets release run once although onTaskRemoved, destroy_service and onDestroy can each call
     * it.
     */
    private var released = false
    private val handler = Handler(Looper.getMainLooper())
    private val background = Executors.newCachedThreadPool()
    /**
     * One CacheWriter per URI being preloaded; a new preload of the same URI cancels the older
     * writer.
     */
    private val preloads = ConcurrentHashMap<String, CacheWriter>()
    private var sleepTick: Runnable? = null
    /**
     * Queue index whose end pauses playback; null when no media-item sleep timer is set.
     */
    private var sleepAtIndex: Int? = null
    /**
     * The index that was current before the latest transition, compared with sleepAtIndex when
     * that transition happens.
     */
    private var lastIndex = C.INDEX_UNSET
    /**
     * The volume from before the fade began, restored on cancel; null while no fade has started.
     */
    private var sleepVolume: Float? = null

    override fun onCreate() {
        super.onCreate()
        config = PlayerConfig().load(this)
        browseTree = BrowseTree().load(this)
        // SimpleCache locks its folder, so a cache left by an earlier instance is released before
        // a new one opens on the same folder.
        sharedCache?.release()
        // Without cacheMaxSizeBytes there is no cache, and dataSourceFactory then returns the
        // plain header-adding factory.
        sharedCache = config.cacheMaxSizeBytes?.let {
            SimpleCache(File(cacheDir, "trackplayer"), LeastRecentlyUsedCacheEvictor(it), StandaloneDatabaseProvider(this))
        }
        // The cache must be set first, as dataSourceFactory reads sharedCache while the player is
        // built.
        player = buildPlayer()
        player.addListener(PlayerListener())
        // RemotePlayer forwards to player, so it comes after it; the session is built on the
        // wrapper, so every controller's player calls pass through it.
        remotePlayer = RemotePlayer()
        session = MediaLibrarySession.Builder(this, remotePlayer, LibraryCallback()).build()
        // Needs the session, since a cast session already running moves the queue and sets
        // session.player.
        castPlayer()
        setUpNotification()
    }

    private fun emit(event: EmitEvent) {
        // Events are dropped when the module has not set reactContext.
        reactContext?.let { emitEvent(it, event) }
    }

    /** With a receiver id and a CastContext (Google Play services), a cast session takes over. */
    private fun castPlayer() {
        // Without a receiver id there is no casting at all.
        config.castReceiverAppId ?: return
        // runCatching turns a failed CastContext lookup, such as on a device without Google Play
        // services, into no cast player.
        val castPlayer = runCatching {
            CastPlayer(CastContext.getSharedInstance(this), TrackPlayerCastMediaItemConverter())
        }.getOrNull() ?: return
        this.castPlayer = castPlayer
        castPlayer.setSessionAvailabilityListener(object : SessionAvailabilityListener {
            // Local to cast moves the queue to the cast player and gives it to the session
            // directly; going back restores RemotePlayer, so JS remote-control handling applies
            // only to local playback.
            override fun onCastSessionAvailable() = moveQueue(player, castPlayer, castPlayer)
            override fun onCastSessionUnavailable() = moveQueue(castPlayer, player, remotePlayer)
        })
        // Covers a cast session that is already running when the service starts.
        if (castPlayer.isCastSessionAvailable) moveQueue(player, castPlayer, castPlayer)
    }

    /** Hands [from]'s items, index and position to [to], stops [from], and the session plays on [sessionPlayer]. */
    private fun moveQueue(from: Player, to: Player, sessionPlayer: Player) {
        // Copies each item of the source's queue and keeps the place: item 2 at 37000 ms carries
        // on as item 2 at 37000 ms on the target.
        to.setMediaItems((0 until from.mediaItemCount).map { from.getMediaItemAt(it) }, from.currentMediaItemIndex, from.currentPosition)
        to.prepare()
        // The source stops only after the target has taken its items and position and been
        // prepared.
        from.stop()
        session.player = sessionPlayer
    }

    /** The player that the session plays on: the cast player while casting, else the ExoPlayer. */
    private val activePlayer: Player get() = castPlayer?.takeIf { session.player === it } ?: player

    /** The configured channel (created here, so that it has the configured name) and small icon. */
    private fun setUpNotification() {
        // Without a configured id the provider's default channel is used and nothing is created
        // here.
        val channelId = config.notificationChannelId ?: DefaultMediaNotificationProvider.DEFAULT_CHANNEL_ID
        config.notificationChannelId?.let {
            // The channel name falls back to the id; low importance makes the notification silent.
            val channel = NotificationChannel(it, config.notificationChannelName ?: it, NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        val provider = DefaultMediaNotificationProvider.Builder(this).setChannelId(channelId).build()
        // getIdentifier returns 0 for an unknown name, so a missing drawable keeps the provider's
        // default icon.
        val icon = config.notificationSmallIcon?.let { resources.getIdentifier(it, "drawable", packageName) } ?: 0
        if (icon != 0) provider.setSmallIcon(icon)
        setMediaNotificationProvider(provider)
    }

    private fun buildPlayer(): ExoPlayer {
        // Any other contentType, or none, maps to unknown.
        val contentType = when (config.contentType) {
            "music" -> C.AUDIO_CONTENT_TYPE_MUSIC
            "speech" -> C.AUDIO_CONTENT_TYPE_SPEECH
            else -> C.AUDIO_CONTENT_TYPE_UNKNOWN
        }
        val audioAttributes = AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(contentType).build()
        // Every item is opened through dataSourceFactory, so it gets the headers and the cache.
        return ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory()))
            // Only "exclusive" takes audio focus; any other mixing plays without it.
            .setAudioAttributes(audioAttributes, config.audioMixing == "exclusive")
            .setHandleAudioBecomingNoisy(config.handleAudioBecomingNoisy)
            .setWakeMode(
                when (config.wakeMode) {
                    WakeMode.NONE -> C.WAKE_MODE_NONE
                    WakeMode.LOCAL -> C.WAKE_MODE_LOCAL
                    WakeMode.NETWORK -> C.WAKE_MODE_NETWORK
                }
            )
            .setSkipSilenceEnabled(config.skipSilenceEnabled)
            .build()
    }

    /** HTTP requests carry the item's MediaHeaders; with a cache, every read goes through it. */
    private fun dataSourceFactory(): DataSource.Factory {
        // DefaultDataSource opens file, asset and content URIs itself and sends http(s) through
        // the HTTP factory.
        val upstream = DefaultDataSource.Factory(this, DefaultHttpDataSource.Factory())
        // Headers are looked up by the full URI string each time a source opens, so requests the
        // cache makes upstream carry them too; a URI without entries is opened unchanged.
        val withHeaders = ResolvingDataSource.Factory(upstream) { dataSpec ->
            MediaHeaders.get(dataSpec.uri.toString())?.let { dataSpec.withAdditionalHeaders(it) } ?: dataSpec
        }
        // Without a shared cache, reads go straight upstream and cacheDataSourceFactory stays
        // null.
        val cache = sharedCache ?: return withHeaders
        // The cache key is the URI string alone, so preload and playback of one URL share entries,
        // and the same URL with other headers shares them as well.
        return CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(withHeaders)
            .setCacheKeyFactory { it.uri.toString() }
            .also { cacheDataSourceFactory = it }
    }

    /**
     * Every controller, inside the app or not, gets this one session; onConnect decides what each
     * may do.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession = session

    override fun onDestroy() {
        // Releases the session and players before the service itself is torn down.
        release()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // With STOP, removing the app's task stops playback and ends the service; any other
        // setting takes Media3's default handling.
        if (config.taskRemovedBehavior == TaskRemovedBehavior.STOP) {
            player.stop()
            release()
            stopSelf()
        } else {
            super.onTaskRemoved(rootIntent)
        }
    }

    private fun release() {
        // Later calls return at once.
        if (released) return
        released = true
        // Drops pending sleep ticks and progress syncs so none run against a released player.
        handler.removeCallbacksAndMessages(null)
        // Running preloads are cancelled before the pool shuts down; shutdown lets tasks already
        // running finish but takes no new ones.
        preloads.values.forEach { it.cancel() }
        background.shutdown()
        // The session is released before the players it uses.
        session.release()
        player.release()
        castPlayer?.release()
    }

    /** How a remote controller's [command] is handled: HYBRID takes it from perCommandHandling. */
    private fun handling(command: PlayerCommand): RemoteControlHandling =
        if (config.remoteControlHandling == RemoteControlHandling.HYBRID) {
            // A command missing from perCommandHandling is handled natively.
            config.perCommandHandling[command.value] ?: RemoteControlHandling.NATIVE
        } else {
            config.remoteControlHandling
        }

    /**
     * The session's player. The module seeks through custom commands, so the seeks that arrive
     * here come from remote controllers: JS handling leaves the player alone and emits an event.
     */
    private inner class RemotePlayer : ForwardingPlayer(player) {
        override fun seekTo(positionMs: Long) {
            // Positions go to JS in seconds: a seek to 90500 ms emits 90.5.
            if (handling(PlayerCommand.SEEK) == RemoteControlHandling.JS) emit(RemoteSeekEvent(positionMs / 1000.0))
            else super.seekTo(positionMs)
        }

        override fun seekForward() {
            // The JS event carries the configured interval in seconds; the native path seeks by
            // the increment below.
            if (handling(PlayerCommand.SKIP_FORWARD) == RemoteControlHandling.JS) emit(RemoteSkipForwardEvent(config.forwardInterval.toDouble()))
            else super.seekTo(currentPosition + seekForwardIncrement)
        }

        override fun seekBack() {
            if (handling(PlayerCommand.SKIP_BACKWARD) == RemoteControlHandling.JS) emit(RemoteSkipBackwardEvent(config.backwardInterval.toDouble()))
            else super.seekTo((currentPosition - seekBackIncrement).coerceAtLeast(0))
        }

        /**
         * Intervals are stored in seconds; 15 becomes 15000 ms for the player and for controllers
         * that read the increment.
         */
        override fun getSeekForwardIncrement() = config.forwardInterval * 1000

        override fun getSeekBackIncrement() = config.backwardInterval * 1000
    }

    /** The player commands that controllers outside the app are offered, from availableCommands. */
    private fun remoteCommands(): Player.Commands = Player.Commands.Builder().addAll(
        Player.COMMAND_GET_CURRENT_MEDIA_ITEM, Player.COMMAND_GET_TIMELINE, Player.COMMAND_GET_METADATA,
        Player.COMMAND_SET_MEDIA_ITEM, Player.COMMAND_CHANGE_MEDIA_ITEMS, Player.COMMAND_PREPARE,
    ).apply {
        // Each configured command adds its player commands to the six always offered, which let
        // controllers read and set the queue; NEXT and PREVIOUS add two each.
        config.availableCommands.forEach {
            when (it) {
                PlayerCommand.PLAY_PAUSE -> add(Player.COMMAND_PLAY_PAUSE)
                PlayerCommand.NEXT -> addAll(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                PlayerCommand.PREVIOUS -> addAll(Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                PlayerCommand.STOP -> add(Player.COMMAND_STOP)
                // Allows seeking only within the current item.
                PlayerCommand.SEEK -> add(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                PlayerCommand.SKIP_FORWARD -> add(Player.COMMAND_SEEK_FORWARD)
                PlayerCommand.SKIP_BACKWARD -> add(Player.COMMAND_SEEK_BACK)
            }
        }
    }.build()

    /**
     * The notification's controller shares the app's package name, so it is excluded here and
     * treated as a remote controller.
     */
    private fun isAppController(controller: MediaSession.ControllerInfo) =
        controller.packageName == packageName && !session.isMediaNotificationController(controller)

    // ── Sleep timer: its state is kept in TrackPlayerPrefs, where the module reads it ──

    private fun setSleepState(state: JSONObject?) {
        // Writes to the module's preferences file, so TrackPlayerModule can read the timer; null
        // removes the entry.
        val prefs = getSharedPreferences(TrackPlayerModule.PLAYER_PREFS_NAME, MODE_PRIVATE).edit()
        if (state == null) prefs.remove("sleep_timer_state") else prefs.putString("sleep_timer_state", state.toString())
        // apply writes to disk in the background.
        prefs.apply()
    }

    private fun sleepAfterTime(seconds: Double, fadeOutSeconds: Double) {
        // An earlier timer of either kind is cancelled first, which also restores a faded volume.
        cancelSleepTimer()
        // elapsedRealtime counts through deep sleep and ignores wall-clock changes, so the end
        // time holds.
        val endAt = SystemClock.elapsedRealtime() + (seconds * 1000).toLong()
        sleepTick = object : Runnable {
            override fun run() {
                val remaining = (endAt - SystemClock.elapsedRealtime()).coerceAtLeast(0) / 1000.0
                if (remaining <= 0) return fireSleepTimer("time")
                // With fadeOutSeconds 10 and 4 s left, the volume is 0.4 of the starting volume,
                // which the first faded tick saves in sleepVolume.
                if (remaining < fadeOutSeconds) {
                    val volume = sleepVolume ?: player.volume.also { sleepVolume = it }
                    player.volume = volume * (remaining / fadeOutSeconds).toFloat()
                }
                // Each tick rewrites the stored state, so the module sees the remaining time.
                setSleepState(JSONObject().put("type", "time").put("remainingSeconds", remaining).put("fadeOutSeconds", fadeOutSeconds))
                handler.postDelayed(this, SLEEP_TICK_MS)
            }
        }
        // The first tick runs at once, so a timer of zero seconds or less fires immediately.
        sleepTick?.run()
    }

    /**
     * Only records the target index; PlayerListener fires the timer when that item ends.
     */
    private fun sleepAfterMediaItem(index: Int) {
        cancelSleepTimer()
        sleepAtIndex = index
        setSleepState(JSONObject().put("type", "mediaItem").put("index", index))
    }

    private fun cancelSleepTimer() {
        sleepTick?.let { handler.removeCallbacks(it) }
        sleepTick = null
        // Restores a faded volume; every path that ends a timer goes through here.
        sleepVolume?.let { player.volume = it }
        sleepVolume = null
        sleepAtIndex = null
        setSleepState(null)
    }

    private fun fireSleepTimer(type: String) {
        // Pausing comes before cancelSleepTimer restores the volume, so a faded track does not
        // jump back to full volume while still playing.
        player.pause()
        cancelSleepTimer()
        emit(SleepTimerTriggeredEvent(type))
    }

    // ── Preload and progress sync ──

    private fun preload(uri: String) {
        // Without a cache factory nothing is preloaded.
        val factory = cacheDataSourceFactory ?: return
        // The DataSpec gives no position or length, so the whole resource is written to the cache.
        val writer = CacheWriter(factory.createDataSource(), DataSpec(Uri.parse(uri)), null, null)
        // put returns the writer it replaced, which is cancelled, so only the newest preload of a
        // URI runs.
        preloads.put(uri, writer)?.cancel()
        background.execute {
            // Errors and cancellation end the task quietly.
            runCatching { writer.cache() }
            // The two-argument remove drops only this writer and leaves a newer one for the same
            // URI in place.
            preloads.remove(uri, writer)
        }
    }

    /**
     * Reschedules itself each interval while playing; onIsPlayingChanged starts and stops it.
     */
    private val progressSync = object : Runnable {
        override fun run() {
            // The interval is read on every run, so a reloaded config takes effect at the next
            // tick; 2.5 s gives 2500 ms, and 0 or less stops syncing.
            val interval = (config.progressSyncIntervalSeconds * 1000).toLong()
            if (interval <= 0 || !player.isPlaying) return
            // An unknown duration, which is negative, is sent as 0, and with no current item the
            // id is empty.
            val event = PlaybackProgressUpdatedEvent(
                player.currentMediaItem?.mediaId ?: "", player.currentPosition / 1000.0,
                player.duration.coerceAtLeast(0) / 1000.0, System.currentTimeMillis(),
            )
            emit(event)
            // With a URL configured, the same fields are also posted as JSON with the configured
            // headers.
            config.progressSyncHttpUrl?.let { url -> post(url, JSONObject(event.pairs().toMap()), config.progressSyncHttpHeaders.orEmpty()) }
            handler.postDelayed(this, interval)
        }
    }

    /**
     * Runs on the pool without waiting; runCatching swallows any error.
     */
    private fun post(url: String, body: JSONObject, headers: Map<String, String>) = background.execute {
        runCatching {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Reading the response code makes the request complete before the connection is
            // closed.
            connection.responseCode
            connection.disconnect()
        }
    }

    private inner class PlayerListener : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Removing first keeps at most one pending sync when playback toggles quickly.
            handler.removeCallbacks(progressSync)
            // The first sync comes one interval after playback starts, not at once.
            if (isPlaying) handler.postDelayed(progressSync, (config.progressSyncIntervalSeconds * 1000).toLong())
        }

        /** The item at the sleep index ended when playback moves on by itself from it. */
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // AUTO and REPEAT mean the previous item played to its end; seeks and queue changes
            // don't count.
            val ended = reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO || reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT
            // lastIndex still names the item that just ended: with sleepAtIndex 3, the end of item
            // 3 pauses playback as item 4 begins.
            if (ended && sleepAtIndex != null && lastIndex == sleepAtIndex) fireSleepTimer("mediaItem")
            // Must be updated after the check above, for the next transition.
            lastIndex = player.currentMediaItemIndex
            // Preloads up to preloadWindow items after the new current one, stopping at the
            // queue's end: with window 2 at index 5 of 7 items, only index 6; items without a URI
            // are skipped.
            val next = player.currentMediaItemIndex + 1
            (next until minOf(next + config.preloadWindow, player.mediaItemCount)).forEach { index ->
                player.getMediaItemAt(index).localConfiguration?.uri?.let { preload(it.toString()) }
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // The last item in the queue ends with STATE_ENDED and no transition, so this case
            // catches a sleep index there.
            if (playbackState == Player.STATE_ENDED && sleepAtIndex != null && player.currentMediaItemIndex == sleepAtIndex) {
                fireSleepTimer("mediaItem")
            }
        }

        override fun onMetadata(metadata: Metadata) {
            // Only when configured; metadata that the extractor turns into no event is skipped.
            if (config.autoUpdateMetadataFromStream) StreamMetadataExtractor.extract(metadata)?.let { emit(it) }
        }
    }

    /** The module's commands: "trackplayer." and the action, with their arguments in a Bundle. */
    private fun onCommand(action: String, args: Bundle) {
        // Playback actions go to activePlayer, not RemotePlayer, so the app's own seeks never
        // become JS remote events; unknown actions do nothing.
        when (action) {
            "play" -> activePlayer.play()
            "pause" -> activePlayer.pause()
            "stop" -> activePlayer.stop()
            "seek_to" -> activePlayer.seekTo(args.getLong("positionMs"))
            "seek_by" -> activePlayer.seekTo((activePlayer.currentPosition + (args.getDouble("offsetSeconds") * 1000).toLong()).coerceAtLeast(0))
            "seek_to_next" -> activePlayer.seekToNext()
            "seek_to_previous" -> activePlayer.seekToPrevious()
            "update_browse_tree" -> {
                // Reloads the tree, then tells browsers that the root and each category changed,
                // with their new child counts.
                browseTree = BrowseTree().load(this)
                session.notifyChildrenChanged(ROOT_ID, browseTree.categories.size, null)
                browseTree.categories.forEach { session.notifyChildrenChanged(it.mediaId, it.children.orEmpty().size, null) }
            }
            "update_commands", "update_progress_sync_headers" -> {
                // The reload refreshes every config field, but only controllers outside the app
                // get new player commands.
                config = PlayerConfig().load(this)
                session.connectedControllers.filterNot { isAppController(it) }.forEach {
                    session.setAvailableCommands(it, MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS, remoteCommands())
                }
            }
            "sleep_after_time" -> sleepAfterTime(args.getDouble("seconds"), args.getDouble("fadeOutSeconds"))
            "sleep_after_media_item" -> sleepAfterMediaItem(args.getInt("index"))
            "cancel_sleep_timer" -> cancelSleepTimer()
            "preload" -> args.getString("uri")?.let { preload(it) }
            "cancel_preload" -> preloads.remove(args.getString("uri"))?.cancel()
            "destroy_service" -> {
                // Releasing first stops the player at once; the release in onDestroy then returns
                // early.
                release()
                stopSelf()
            }
        }
    }

    private inner class LibraryCallback : MediaLibrarySession.Callback {
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            // Controllers outside the app get the default session and library commands plus the
            // configured player commands.
            if (!isAppController(controller)) {
                return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                    .setAvailableSessionCommands(MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS)
                    .setAvailablePlayerCommands(remoteCommands())
                    .build()
            }
            // The app controller keeps the builder's default player commands and gains each
            // "trackplayer." command; it cannot send an action missing from this list.
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
            listOf(
                "play", "pause", "stop", "seek_to", "seek_by", "seek_to_next", "seek_to_previous",
                "update_browse_tree", "destroy_service", "update_commands", "update_progress_sync_headers",
                "sleep_after_time", "sleep_after_media_item", "cancel_sleep_timer", "preload", "cancel_preload",
            ).forEach { commands.add(SessionCommand(COMMAND_PREFIX + it, Bundle.EMPTY)) }
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(commands.build())
                .build()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            // Reports success at once, whatever the action, so the module learns only that the
            // command arrived.
            onCommand(customCommand.customAction.removePrefix(COMMAND_PREFIX), args)
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        /**
         * Any params passed in are returned with the root.
         */
        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> = Futures.immediateFuture(LibraryResult.ofItem(rootItem(), params))

        /**
         * The root is a browsable folder that can't be played, with ROOT_ID as its id.
         */
        private fun rootItem(): MediaItem {
            val metadata = MediaMetadata.Builder().setIsBrowsable(true).setIsPlayable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED).build()
            return MediaItem.Builder().setMediaId(ROOT_ID).setMediaMetadata(metadata).build()
        }

        /** Also what Media3's default onSubscribe asks for the parent. */
        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // ROOT_ID answers with the root item; an id not in the tree gives ERROR_BAD_VALUE.
            val item = if (mediaId == ROOT_ID) rootItem() else browseTree.find(mediaId)?.toMediaItem(this@TrackPlayerPlaybackService)
                ?: return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE))
            return Futures.immediateFuture(LibraryResult.ofItem(item, null))
        }

        /** An item without a URI, as a browser sends a browsed id, becomes the browse tree's item. */
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> = super.onAddMediaItems(mediaSession, controller, mediaItems.map {
            // Items that already have a URI pass through unchanged, as does an id the tree doesn't
            // know, before the default handling runs.
            if (it.localConfiguration != null) it else browseTree.find(it.mediaId)?.toMediaItem(this@TrackPlayerPlaybackService) ?: it
        }.toMutableList())

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // The root lists the categories; another id lists its node's children, and an unknown
            // id or a node without children gives ERROR_BAD_VALUE.
            val children = if (parentId == ROOT_ID) browseTree.categories else browseTree.find(parentId)?.children
                ?: return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE))
            // Pages count from 0: page 2 with size 10 gives items 20 to 29, and a page past the
            // end gives an empty list.
            val items = children.drop(page * pageSize).take(pageSize).map { it.toMediaItem(this@TrackPlayerPlaybackService) }
            return Futures.immediateFuture(LibraryResult.ofItemList(items, params))
        }
    }
}

package com.norrivo.trackplayer

import android.os.Bundle
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.norrivo.trackplayer.models.BrowseTree
import com.norrivo.trackplayer.models.MediaHeaders
import com.norrivo.trackplayer.models.PlayerConfig
import com.norrivo.trackplayer.models.WakeMode
import java.io.File

/**
 * Plays the queue that TrackPlayerModule's MediaController sends, with one ExoPlayer built from
 * the stored PlayerConfig, and serves the stored BrowseTree to media browsers.
 */
class TrackPlayerPlaybackService : MediaLibraryService() {
    companion object {
        const val ROOT_ID = "/"
        private const val COMMAND_PREFIX = "trackplayer."

        /** The cache the player reads through, keyed by URI string; null without a cache section. */
        @Volatile var sharedCache: SimpleCache? = null
            private set

        fun clearCache() {
            val cache = sharedCache ?: return
            cache.keys.toList().forEach { cache.removeResource(it) }
        }
    }

    private lateinit var config: PlayerConfig
    private lateinit var browseTree: BrowseTree
    private lateinit var player: ExoPlayer
    private lateinit var session: MediaLibrarySession
    private var released = false

    override fun onCreate() {
        super.onCreate()
        config = PlayerConfig().load(this)
        browseTree = BrowseTree().load(this)
        sharedCache?.release()
        sharedCache = config.cacheMaxSizeBytes?.let {
            SimpleCache(File(cacheDir, "trackplayer"), LeastRecentlyUsedCacheEvictor(it), StandaloneDatabaseProvider(this))
        }
        player = buildPlayer()
        session = MediaLibrarySession.Builder(this, player, LibraryCallback()).build()
    }

    private fun buildPlayer(): ExoPlayer {
        val contentType = when (config.contentType) {
            "music" -> C.AUDIO_CONTENT_TYPE_MUSIC
            "speech" -> C.AUDIO_CONTENT_TYPE_SPEECH
            else -> C.AUDIO_CONTENT_TYPE_UNKNOWN
        }
        val audioAttributes = AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(contentType).build()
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
        val upstream = DefaultDataSource.Factory(this, DefaultHttpDataSource.Factory())
        val withHeaders = ResolvingDataSource.Factory(upstream) { dataSpec ->
            MediaHeaders.get(dataSpec.uri.toString())?.let { dataSpec.withAdditionalHeaders(it) } ?: dataSpec
        }
        val cache = sharedCache ?: return withHeaders
        return CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(withHeaders)
            .setCacheKeyFactory { it.uri.toString() }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession = session

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    private fun release() {
        if (released) return
        released = true
        session.release()
        player.release()
    }

    /** The module's commands: "trackplayer." and the action, with their arguments in a Bundle. */
    private fun onCommand(action: String, args: Bundle) {
        when (action) {
            "play" -> player.play()
            "pause" -> player.pause()
            "stop" -> player.stop()
            "seek_to" -> player.seekTo(args.getLong("positionMs"))
            "seek_by" -> player.seekTo((player.currentPosition + (args.getDouble("offsetSeconds") * 1000).toLong()).coerceAtLeast(0))
            "seek_to_next" -> player.seekToNext()
            "seek_to_previous" -> player.seekToPrevious()
            "update_browse_tree" -> {
                browseTree = BrowseTree().load(this)
                session.notifyChildrenChanged(ROOT_ID, browseTree.categories.size, null)
                browseTree.categories.forEach { session.notifyChildrenChanged(it.mediaId, it.children.orEmpty().size, null) }
            }
            "destroy_service" -> {
                release()
                stopSelf()
            }
        }
    }

    private inner class LibraryCallback : MediaLibrarySession.Callback {
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
            listOf(
                "play", "pause", "stop", "seek_to", "seek_by", "seek_to_next", "seek_to_previous",
                "update_browse_tree", "destroy_service",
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
            onCommand(customCommand.customAction.removePrefix(COMMAND_PREFIX), args)
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            val metadata = MediaMetadata.Builder().setIsBrowsable(true).setIsPlayable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED).build()
            val root = MediaItem.Builder().setMediaId(ROOT_ID).setMediaMetadata(metadata).build()
            return Futures.immediateFuture(LibraryResult.ofItem(root, params))
        }

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            val children = if (parentId == ROOT_ID) browseTree.categories else browseTree.find(parentId)?.children
                ?: return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE))
            val items = children.drop(page * pageSize).take(pageSize).map { it.toMediaItem(this@TrackPlayerPlaybackService) }
            return Futures.immediateFuture(LibraryResult.ofItemList(items, params))
        }
    }
}

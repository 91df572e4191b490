/*
 * Holds the player's settings as an immutable, serializable value that is built from a React
 * Native options map, adjusted by a commands map, and saved as JSON in shared preferences.
 * fromReadableMap reads the nested "android", "cache" and "progressSync" sections and uses
 * defaults where keys are missing. withCommands returns a copy that changes only the
 * remote-control fields. store writes the whole object under one key, and load reads it back or
 * returns a default instance when nothing is stored.
 */
package com.norrivo.trackplayer.models

import android.content.Context
import com.facebook.react.bridge.ReadableMap
import com.norrivo.trackplayer.TrackPlayerModule
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * With the default Json instance, fields that equal their defaults are not encoded, so the stored
 * JSON holds only changed values and decoding fills in the rest from these constructor defaults.
 */
@Serializable
data class PlayerConfig(
    val contentType: String = "music",
    val handleAudioBecomingNoisy: Boolean = true,
    val autoUpdateMetadataFromStream: Boolean = true,
    val audioMixing: String = "exclusive",
    val wakeMode: WakeMode = WakeMode.NONE,
    val skipSilenceEnabled: Boolean = false,
    val taskRemovedBehavior: TaskRemovedBehavior = TaskRemovedBehavior.CONTINUE,
    val availableCommands: List<PlayerCommand> = listOf(PlayerCommand.PLAY_PAUSE),
    val remoteControlHandling: RemoteControlHandling = RemoteControlHandling.NATIVE,
    val perCommandHandling: Map<String, RemoteControlHandling> = emptyMap(),
    val forwardInterval: Long = 15L,
    val backwardInterval: Long = 15L,
    val notificationChannelId: String? = null,
    val notificationChannelName: String? = null,
    val notificationSmallIcon: String? = null,
    val cacheMaxSizeBytes: Long? = null,
    val preloadWindow: Int = 0,
    val castReceiverAppId: String? = null,
    val progressSyncIntervalSeconds: Double = 0.0,
    val progressSyncHttpUrl: String? = null,
    val progressSyncHttpHeaders: Map<String, String>? = null,
) : Loadable {
    override fun store(context: Context) {
        val editor = context.getSharedPreferences(TrackPlayerModule.PLAYER_PREFS_NAME, Context.MODE_PRIVATE).edit()
        val configJson = Json.encodeToString(serializer(), this)
        editor.putString(PLAYER_CONFIG_KEY, configJson)
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a load straight after store already sees the new JSON.
        editor.apply()
    }

    /**
     * The result never depends on this instance's fields, only on what is stored under the shared
     * preferences name and key.
     */
    override fun load(context: Context): PlayerConfig {
        val json = context.getSharedPreferences(TrackPlayerModule.PLAYER_PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PLAYER_CONFIG_KEY, null)
        return if (json != null) {
            // The default Json instance throws if the stored text is malformed or contains keys
            // this class no longer declares.
            Json.decodeFromString(serializer(), json)
        } else {
            PlayerConfig()
        }
    }

    fun withCommands(commands: ReadableMap): PlayerConfig {
        // A missing or unrecognized value keeps the current handling mode instead of resetting it.
        val handling = when (commands.getString("handling")) {
            "native" -> RemoteControlHandling.NATIVE
            "js" -> RemoteControlHandling.JS
            "hybrid" -> RemoteControlHandling.HYBRID
            else -> this.remoteControlHandling
        }
        // The per-command map is replaced only when the resolved mode is hybrid and the key is
        // present. Switching to "js" or "native" keeps the previous map unchanged.
        val perCmd = if (handling == RemoteControlHandling.HYBRID && commands.hasKey("perCommandHandling")) {
            val map = mutableMapOf<String, RemoteControlHandling>()
            val pcMap = commands.getMap("perCommandHandling")
            if (pcMap != null) {
                val iter = pcMap.keySetIterator()
                while (iter.hasNextKey()) {
                    val key = iter.nextKey()
                    // Every value other than "js", including "hybrid" and null, becomes NATIVE, so
                    // a single command can never itself be hybrid.
                    map[key] = when (pcMap.getString(key)) {
                        "native" -> RemoteControlHandling.NATIVE
                        "js" -> RemoteControlHandling.JS
                        else -> RemoteControlHandling.NATIVE
                    }
                }
            }
            map
        } else {
            this.perCommandHandling
        }
        // Unknown names are dropped, so ["playPause","foo"] gives [PLAY_PAUSE]. An empty or
        // all-unknown array gives an empty list, while a null array keeps the current commands.
        val capabilities = if (commands.hasKey("capabilities")) {
            commands.getArray("capabilities")?.toArrayList()?.mapNotNull {
                when (it) {
                    "playPause" -> PlayerCommand.PLAY_PAUSE
                    "next" -> PlayerCommand.NEXT
                    "previous" -> PlayerCommand.PREVIOUS
                    "skipForward" -> PlayerCommand.SKIP_FORWARD
                    "skipBackward" -> PlayerCommand.SKIP_BACKWARD
                    "seek" -> PlayerCommand.SEEK
                    "stop" -> PlayerCommand.STOP
                    else -> null
                }
            } ?: this.availableCommands
        } else {
            this.availableCommands
        }
        return copy(
            availableCommands = capabilities,
            remoteControlHandling = handling,
            perCommandHandling = perCmd,
            forwardInterval = if (commands.hasKey("forwardInterval")) commands.getDouble("forwardInterval").toLong() else this.forwardInterval,
            backwardInterval = if (commands.hasKey("backwardInterval")) commands.getDouble("backwardInterval").toLong() else this.backwardInterval,
        )
    }

    companion object {
        private const val PLAYER_CONFIG_KEY = "player_config"

        /**
         * Builds a fresh config from fixed defaults, not from any existing instance.
         * Remote-control fields are not read here, so they take their constructor defaults until
         * withCommands is applied.
         */
        fun fromReadableMap(map: ReadableMap): PlayerConfig {
            val androidMap = map.getMap("android")
            val notificationMap = androidMap?.getMap("notification")
            val cacheMap = map.getMap("cache")
            return PlayerConfig(
                contentType = map.getString("contentType") ?: "music",
                handleAudioBecomingNoisy = if (map.hasKey("handleAudioBecomingNoisy")) map.getBoolean("handleAudioBecomingNoisy") else true,
                autoUpdateMetadataFromStream = if (map.hasKey("autoUpdateMetadataFromStream")) map.getBoolean("autoUpdateMetadataFromStream") else true,
                audioMixing = map.getString("audioMixing") ?: "exclusive",
                wakeMode = when (androidMap?.getString("wakeMode")) {
                    "none" -> WakeMode.NONE
                    "local" -> WakeMode.LOCAL
                    "network" -> WakeMode.NETWORK
                    else -> WakeMode.NONE
                },
                skipSilenceEnabled = if (androidMap != null && androidMap.hasKey("skipSilenceEnabled")) androidMap.getBoolean("skipSilenceEnabled") else false,
                taskRemovedBehavior = when (androidMap?.getString("taskRemovedBehavior")) {
                    "stop" -> TaskRemovedBehavior.STOP
                    else -> TaskRemovedBehavior.CONTINUE
                },
                notificationChannelId = notificationMap?.getString("channelId"),
                notificationChannelName = notificationMap?.getString("channelName"),
                notificationSmallIcon = notificationMap?.getString("smallIcon"),
                // A cache section without an explicit size falls back to 500 MB
                cacheMaxSizeBytes = cacheMap?.let {
                    // 524288000 is 500 × 1024 × 1024. With no cache section at all, the size stays
                    // null.
                    if (it.hasKey("maxSizeBytes")) it.getDouble("maxSizeBytes").toLong() else 524288000L
                },
                preloadWindow = cacheMap?.let {
                    val preloading = if (it.hasKey("preloading")) it.getMap("preloading") else null
                    // The window is 0 when the cache section, the preloading map or its window key
                    // is missing.
                    if (preloading != null && preloading.hasKey("window")) preloading.getInt("window") else 0
                } ?: 0,
                castReceiverAppId = if (androidMap != null && androidMap.hasKey("cast")) androidMap.getString("cast") else null,
                progressSyncIntervalSeconds = map.getMap("progressSync")?.let {
                    // The interval is 0.0 when either the progressSync section or its
                    // intervalSeconds key is missing.
                    if (it.hasKey("intervalSeconds")) it.getDouble("intervalSeconds") else 0.0
                } ?: 0.0,
                progressSyncHttpUrl = map.getMap("progressSync")?.getMap("http")?.getString("url"),
                progressSyncHttpHeaders = map.getMap("progressSync")?.let { progressSync ->
                    progressSync.getMap("http")?.let { http ->
                        http.getMap("headers")?.let { headersMap ->
                            val headers = mutableMapOf<String, String>()
                            val iter = headersMap.keySetIterator()
                            while (iter.hasNextKey()) {
                                val key = iter.nextKey()
                                // Keys whose string value is null are left out of the headers map.
                                headersMap.getString(key)?.let { headers[key] = it }
                            }
                            // An empty headers object gives an empty map. The field is null only
                            // when progressSync, http or headers is missing.
                            headers
                        }
                    }
                },
            )
        }
    }
}

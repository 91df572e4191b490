/*
 * Holds the browse categories, saves them as JSON in the player's shared preferences, reads them
 * back and looks items up by id. JS arrays enter through fromReadableArray, where each map is
 * turned into JSON and then decoded.
 */
package com.norrivo.trackplayer.models

import android.content.Context
import com.facebook.react.bridge.ReadableArray
import com.norrivo.trackplayer.TrackPlayerModule
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The categories that media browsers (car, watch) see under the root, each with its items. */
@Serializable
data class BrowseTree(
    val categories: List<BrowseMediaItem> = emptyList(),
) : Loadable {
    /**
     * The whole tree is stored as one JSON string, so each store replaces everything stored
     * before.
     */
    override fun store(context: Context) {
        context.getSharedPreferences(TrackPlayerModule.PLAYER_PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(BROWSE_TREE_KEY, Json.encodeToString(serializer(), this))
            .apply()
    }

    override fun load(context: Context): BrowseTree {
        val json = context.getSharedPreferences(TrackPlayerModule.PLAYER_PREFS_NAME, Context.MODE_PRIVATE)
            .getString(BROWSE_TREE_KEY, null)
        // With nothing stored, an empty tree is returned.
        return if (json != null) Json.decodeFromString(serializer(), json) else BrowseTree()
    }

    /** The category or item with this id, searched depth first. */
    fun find(mediaId: String, items: List<BrowseMediaItem> = categories): BrowseMediaItem? =
        items.firstNotNullOfOrNull { if (it.mediaId == mediaId) it else find(mediaId, it.children.orEmpty()) }

    companion object {
        private const val BROWSE_TREE_KEY = "browse_tree"
        /**
         * Ignores keys that BrowseMediaItem does not declare, so JS maps with extra fields still
         * decode.
         */
        private val lenient = Json { ignoreUnknownKeys = true }

        fun fromReadableArray(categories: ReadableArray): BrowseTree = BrowseTree(
            (0 until categories.size()).mapNotNull { categories.getMap(it) }.map { fromMap(it.toHashMap()) }
        )

        internal fun fromMap(map: Map<String, Any?>): BrowseMediaItem =
            lenient.decodeFromJsonElement(BrowseMediaItem.serializer(), MediaItemExtras.jsonOf(map))
    }
}

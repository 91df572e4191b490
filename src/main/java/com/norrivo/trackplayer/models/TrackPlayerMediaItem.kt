package com.norrivo.trackplayer.models

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * A queue item as JS gives it: BrowseMediaItem's fields, with `url` either a string or
 * `{uri, headers}`, whose headers go with every HTTP request for that URL.
 */
data class TrackPlayerMediaItem(
    val item: BrowseMediaItem,
    val headers: Map<String, String>? = null,
) {
    fun asMediaItem(context: Context): MediaItem {
        val mediaItem = item.toMediaItem(context)
        val uri = mediaItem.localConfiguration?.uri?.toString()
        if (uri != null && !headers.isNullOrEmpty()) MediaHeaders.set(uri, headers)
        return mediaItem
    }

    /** The item's fields that are set, as JS reads them. */
    fun toWritableMap(): WritableMap {
        val json = Json.encodeToJsonElement(BrowseMediaItem.serializer(), item) as JsonObject
        @Suppress("UNCHECKED_CAST")
        return Arguments.makeNativeMap(MediaItemExtras.plainOf(json) as Map<String, Any?>)
    }

    companion object {
        fun fromReadableMap(map: ReadableMap): TrackPlayerMediaItem {
            val fields = map.toHashMap()
            val url = fields["url"] as? Map<*, *>
            @Suppress("UNCHECKED_CAST")
            val headers = (url?.get("headers") as? Map<String, Any?>)?.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }?.toMap()
            if (url != null) fields["url"] = url["uri"]
            if (fields["mediaId"] == null) fields["mediaId"] = fields["url"] ?: ""
            return TrackPlayerMediaItem(BrowseTree.fromMap(fields), headers)
        }

        fun fromMediaItem(mediaItem: MediaItem): TrackPlayerMediaItem {
            val metadata = mediaItem.mediaMetadata
            val extras = metadata.extras
            val url = mediaItem.localConfiguration?.uri?.toString()
            return TrackPlayerMediaItem(
                BrowseMediaItem(
                    mediaId = mediaItem.mediaId,
                    url = url,
                    title = metadata.title?.toString(),
                    artist = metadata.artist?.toString(),
                    albumTitle = metadata.albumTitle?.toString(),
                    artworkUrl = metadata.artworkUri?.toString(),
                    duration = extras?.takeIf { it.containsKey("duration") }?.getDouble("duration"),
                    isLive = extras?.takeIf { it.containsKey("isLive") }?.getBoolean("isLive"),
                    extras = extras?.getBundle(MediaItemExtras.KEY)?.let { MediaItemExtras.jsonOf(it) as JsonObject },
                ),
                url?.let { MediaHeaders.get(it) },
            )
        }

        /**
         * A URL with a scheme or an absolute path stays as it is, the bare name of a raw resource
         * becomes that resource's URI, and anything else gives null.
         */
        fun resolveAssetUrl(context: Context, url: String): String? {
            if (Uri.parse(url).scheme != null || url.startsWith("/")) return url
            val id = context.resources.getIdentifier(url, "raw", context.packageName)
            return if (id != 0) "android.resource://${context.packageName}/$id" else null
        }
    }
}

/*
 * Converts between Media3 media items and Cast queue items by wrapping the default converter and
 * carrying extra metadata in the Cast customData JSON under the rntp key. Outgoing,
 * toMediaQueueItem lets the delegate build the queue item, then adds a payload built from the
 * item's metadata to a copy of its customData and rebuilds the MediaInfo. Incoming, toMediaItem
 * reads that payload back and fills only fields the delegate left empty. Companion helpers convert
 * nested extras between Bundle and JSON in both directions.
 */
package com.norrivo.trackplayer.models

import android.net.Uri
import android.os.Bundle

import androidx.media3.cast.DefaultMediaItemConverter
import androidx.media3.cast.MediaItemConverter
import androidx.media3.common.MediaItem

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaQueueItem

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Preserves metadata that [DefaultMediaItemConverter] drops by persisting it to [MediaInfo.customData].
 *
 * Convention is namespaced under `customData.rntp`.
 */
class TrackPlayerCastMediaItemConverter : MediaItemConverter {

    /**
     * All base conversion goes through this delegate; this class only adds or reads the rntp
     * payload on top of its result.
     */
    private val delegate = DefaultMediaItemConverter()

    override fun toMediaQueueItem(mediaItem: MediaItem): MediaQueueItem {
        val queueItem = delegate.toMediaQueueItem(mediaItem)
        // A queue item without media has no customData to extend, so the delegate's result is
        // returned unchanged.
        val mediaInfo = queueItem.media ?: return queueItem
        // Works on a copy, so the delegate's customData object is not mutated; its keys other than
        // rntp are kept.
        val customData = copyCustomData(mediaInfo.customData)
        if (!encodeRntpPayload(mediaItem, customData)) {
            return queueItem
        }
        // The MediaInfo is rebuilt from the contentId, stream type, metadata, content type and URL
        // plus the merged customData; checkNotNull throws IllegalStateException when contentId is
        // null.
        val mediaInfoWithRntp = MediaInfo.Builder(
            checkNotNull(mediaInfo.contentId) { "Cast MediaInfo must have a contentId" }
        )
            .setStreamType(mediaInfo.streamType)
            .setMetadata(mediaInfo.metadata)
            .setCustomData(customData)
            .apply {
                mediaInfo.contentType?.let { setContentType(it) }
                mediaInfo.contentUrl?.let { setContentUrl(it) }
            }
            .build()
        // The returned queue item is built from the new media alone, without the other settings of
        // the delegate's queueItem.
        return MediaQueueItem.Builder(mediaInfoWithRntp).build()
    }

    override fun toMediaItem(mediaQueueItem: MediaQueueItem): MediaItem {
        val mediaItem = delegate.toMediaItem(mediaQueueItem)
        // Missing media, missing customData, or an rntp value that is not a JSON object all fall
        // back to the delegate's plain result.
        val rntp = mediaQueueItem.media?.customData?.optJSONObject(KEY_RNTP) ?: return mediaItem
        return decodeRntpPayload(mediaItem, rntp)
    }

    /**
     * Returns true only when at least one key was written, so an item with no extra metadata
     * leaves customData untouched.
     */
    private fun encodeRntpPayload(mediaItem: MediaItem, customData: JSONObject): Boolean {
        val metadata = mediaItem.mediaMetadata
        val payload = JSONObject()
        try {
            metadata.artist?.toString()?.let { payload.put(KEY_ARTIST, it) }
            metadata.albumTitle?.toString()?.let { payload.put(KEY_ALBUM_TITLE, it) }
            metadata.artworkUri?.toString()?.let { payload.put(KEY_ARTWORK_URL, it) }
            metadata.extras?.let { extras ->
                if (extras.containsKey(KEY_DURATION)) {
                    // Bundle.getDouble returns 0.0 when the stored value is not a double, so a
                    // mistyped duration is encoded as 0.0.
                    payload.put(KEY_DURATION, extras.getDouble(KEY_DURATION))
                }
                if (extras.containsKey(KEY_IS_LIVE)) {
                    payload.put(KEY_IS_LIVE, extras.getBoolean(KEY_IS_LIVE))
                }
                extras.getBundle(MediaItemExtras.KEY)?.let {
                    payload.put(KEY_EXTRAS, bundleToJson(it))
                }
            }
            if (payload.length() == 0) {
                return false
            }
            customData.put(KEY_RNTP, payload)
            return true
        } catch (e: JSONException) {
            // JSONObject.put rejects NaN and infinite doubles with JSONException; that is rethrown
            // unchecked, so a NaN duration fails the whole conversion.
            throw RuntimeException(e)
        }
    }

    /**
     * Payload values only fill gaps: a non-empty artist "A" from the delegate is kept even if rntp
     * holds "B", while an empty artist is replaced.
     */
    private fun decodeRntpPayload(mediaItem: MediaItem, rntp: JSONObject): MediaItem {
        val existing = mediaItem.mediaMetadata
        val builder = existing.buildUpon()
        if (existing.artist.isNullOrEmpty() && rntp.has(KEY_ARTIST)) {
            builder.setArtist(rntp.getString(KEY_ARTIST))
        }
        if (existing.albumTitle.isNullOrEmpty() && rntp.has(KEY_ALBUM_TITLE)) {
            builder.setAlbumTitle(rntp.getString(KEY_ALBUM_TITLE))
        }
        if (existing.artworkUri == null && rntp.has(KEY_ARTWORK_URL)) {
            builder.setArtworkUri(Uri.parse(rntp.getString(KEY_ARTWORK_URL)))
        }
        // Copies the extras so the delegate's metadata Bundle is not modified; keys already
        // present win over the payload.
        val extras = existing.extras?.let { Bundle(it) } ?: Bundle()
        if (rntp.has(KEY_DURATION) && !extras.containsKey(KEY_DURATION)) {
            extras.putDouble(KEY_DURATION, rntp.getDouble(KEY_DURATION))
        }
        if (rntp.has(KEY_IS_LIVE) && !extras.containsKey(KEY_IS_LIVE)) {
            extras.putBoolean(KEY_IS_LIVE, rntp.getBoolean(KEY_IS_LIVE))
        }
        // Nested extras are attached only when the bundle has none under MediaItemExtras.KEY.
        if (rntp.has(KEY_EXTRAS) && !extras.containsKey(MediaItemExtras.KEY)) {
            MediaItemExtras.attachToMetadataExtras(
                extras,
                jsonToBundle(rntp.getJSONObject(KEY_EXTRAS)),
            )
        }
        builder.setExtras(extras)
        // Only the metadata is swapped; every other MediaItem field comes from the delegate's
        // item.
        return mediaItem.buildUpon().setMediaMetadata(builder.build()).build()
    }

    /**
     * A round trip through the JSON text gives an independent copy; null yields an empty object.
     */
    private fun copyCustomData(customData: JSONObject?): JSONObject =
        if (customData == null) JSONObject() else JSONObject(customData.toString())

    private companion object {
        const val KEY_RNTP = "rntp"
        const val KEY_EXTRAS = "extras"
        const val KEY_DURATION = "duration"
        const val KEY_IS_LIVE = "isLive"
        const val KEY_ARTIST = "artist"
        const val KEY_ALBUM_TITLE = "albumTitle"
        const val KEY_ARTWORK_URL = "artworkUrl"

        // Null entries are skipped, Float is widened to double, nested Bundles recurse, and any
        // other type is stored as its toString text.
        fun bundleToJson(bundle: Bundle): JSONObject {
            val json = JSONObject()
            for (key in bundle.keySet()) {
                val value = bundle.get(key) ?: continue
                when (value) {
                    is Boolean -> json.put(key, value)
                    is Int -> json.put(key, value)
                    is Long -> json.put(key, value)
                    is Double -> json.put(key, value)
                    is Float -> json.put(key, value.toDouble())
                    is String -> json.put(key, value)
                    is Bundle -> json.put(key, bundleToJson(value))
                    is ArrayList<*> -> json.put(key, JSONArray(value.map { listValueToJson(it) }))
                    else -> json.put(key, value.toString())
                }
            }
            return json
        }

        // Null list elements become JSONObject.NULL so element positions are kept.
        private fun listValueToJson(value: Any?): Any = when (value) {
            null -> JSONObject.NULL
            is Boolean, is Int, is Long, is Double -> value
            is Float -> value.toDouble()
            is String -> value
            is Bundle -> bundleToJson(value)
            is ArrayList<*> -> JSONArray(value.map { listValueToJson(it) })
            else -> value.toString()
        }

        // JSON nulls and unknown value types are dropped; number types follow the parsed JSON
        // value, so they need not match the original Bundle entry's type.
        fun jsonToBundle(json: JSONObject): Bundle {
            val bundle = Bundle()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                when (val value = json.get(key)) {
                    JSONObject.NULL -> Unit
                    is Boolean -> bundle.putBoolean(key, value)
                    is Int -> bundle.putInt(key, value)
                    is Long -> bundle.putLong(key, value)
                    is Double -> bundle.putDouble(key, value)
                    is String -> bundle.putString(key, value)
                    is JSONObject -> bundle.putBundle(key, jsonToBundle(value))
                    is JSONArray -> {
                        val list = ArrayList<Any?>()
                        for (i in 0 until value.length()) {
                            list.add(jsonArrayValueToKotlin(value.get(i)))
                        }
                        // Arrays come back as ArrayList stored with putSerializable, whose
                        // elements may be nested Bundles or lists.
                        bundle.putSerializable(key, list)
                    }
                    else -> Unit
                }
            }
            return bundle
        }

        // Mirrors listValueToJson: JSON nulls become null elements and objects become Bundles.
        private fun jsonArrayValueToKotlin(value: Any?): Any? = when (value) {
            null, JSONObject.NULL -> null
            is Boolean, is Int, is Long, is Double, is String -> value
            is JSONObject -> jsonToBundle(value)
            is JSONArray -> {
                val list = ArrayList<Any?>()
                for (i in 0 until value.length()) {
                    list.add(jsonArrayValueToKotlin(value.get(i)))
                }
                list
            }
            else -> value.toString()
        }
    }
}

/*
 * Describes one node of a media browse tree and converts it into a Media3 MediaItem for playback
 * or browsing. Whether url and children are set decides if the node is playable, browsable or
 * neither. toMediaItem puts duration, the live flag and JSON extras into the metadata extras
 * bundle.
 */
package com.norrivo.trackplayer.models

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class BrowseMediaItem(
    val mediaId: String,
    val url: String? = null,
    val title: String? = null,
    val artist: String? = null,
    val albumTitle: String? = null,
    val artworkUrl: String? = null,
    val duration: Double? = null,
    val isLive: Boolean? = null,
    val extras: JsonObject? = null,
    val children: List<BrowseMediaItem>? = null
) {
    /**
     * Any node with a url is playable, even when it also has children.
     */
    fun isPlayable(): Boolean = url != null

    /**
     * A node with both url and children is only playable; a node with neither is neither playable
     * nor browsable.
     */
    fun isBrowsable(): Boolean = children != null && url == null

    fun toMediaItem(context: Context? = null): MediaItem {
        val extrasBundle = Bundle().apply {
            duration?.let { putDouble("duration", it) }
            isLive?.let { putBoolean("isLive", it) }
            this@BrowseMediaItem.extras?.let {
                // The JSON extras are turned into a Bundle and added next to the duration and
                // isLive keys.
                MediaItemExtras.attachToMetadataExtras(this, MediaItemExtras.jsonToBundle(it))
            }
        }

        // Resolve asset URLs when a context is available, keeping the original when resolution fails
        val resolvedArtwork = artworkUrl?.let {
            context?.let { ctx -> TrackPlayerMediaItem.resolveAssetUrl(ctx, it) } ?: it
        }
        val resolvedUrl = url?.let {
            context?.let { ctx -> TrackPlayerMediaItem.resolveAssetUrl(ctx, it) } ?: it
        }

        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist)
            .setAlbumTitle(albumTitle)
            .setArtworkUri(resolvedArtwork?.let { Uri.parse(it) })
            .setIsBrowsable(isBrowsable())
            .setIsPlayable(isPlayable())
            .setMediaType(
                if (isBrowsable()) MediaMetadata.MEDIA_TYPE_FOLDER_MIXED
                else MediaMetadata.MEDIA_TYPE_MUSIC
            )
            .setExtras(extrasBundle)
            .build()

        return MediaItem.Builder()
            .setMediaId(mediaId)
            .setMediaMetadata(metadata)
            .apply {
                // With no url, the item gets no URI and acts only as a browse node.
                if (resolvedUrl != null) {
                    setUri(resolvedUrl)
                }
                // A null isLive counts as false, so no live configuration is set.
                if (isLive == true) {
                    setLiveConfiguration(MediaItem.LiveConfiguration.Builder().build())
                }
            }
            .build()
    }
}

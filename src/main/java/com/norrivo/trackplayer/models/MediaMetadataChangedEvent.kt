/*
 * Sends item metadata to JS under mediaMetadataChanged with the key "artworkUri"; if every field
 * is null, the event's map is empty.
 */
package com.norrivo.trackplayer.models

/** Only the fields that are set are emitted. */
data class MediaMetadataChangedEvent(
    val title: String?,
    val artist: String?,
    val albumTitle: String?,
    val artworkUri: String?,
    val genre: String?
) : EmitEvent {
    override val type = EmitEventType.MEDIA_METADATA_CHANGED

    override fun pairs(): Array<Pair<String, Any>> = pairsOfSet(
        "title" to title, "artist" to artist, "albumTitle" to albumTitle, "artworkUri" to artworkUri, "genre" to genre,
    )
}

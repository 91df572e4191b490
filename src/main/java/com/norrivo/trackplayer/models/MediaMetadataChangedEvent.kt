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

    override fun pairs(): Array<Pair<String, Any>> = listOfNotNull(
        title?.let { "title" to it },
        artist?.let { "artist" to it },
        albumTitle?.let { "albumTitle" to it },
        artworkUri?.let { "artworkUri" to it },
        genre?.let { "genre" to it },
    ).toTypedArray()
}

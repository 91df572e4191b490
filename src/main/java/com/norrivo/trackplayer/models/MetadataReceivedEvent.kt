package com.norrivo.trackplayer.models

/** Metadata read from a stream; only the fields that are set are emitted. */
data class MetadataReceivedEvent(
    val title: String?,
    val artist: String?,
    val albumTitle: String?,
    val artworkUrl: String?,
    val genre: String?
) : EmitEvent {
    override val type = EmitEventType.METADATA_RECEIVED

    override fun pairs(): Array<Pair<String, Any>> = pairsOfSet(
        "title" to title, "artist" to artist, "albumTitle" to albumTitle, "artworkUrl" to artworkUrl, "genre" to genre,
    )
}

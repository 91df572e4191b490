package com.norrivo.trackplayer.models

import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.extractor.metadata.icy.IcyInfo

// Extracts title, artist, album, artwork and genre from stream metadata.
//
// Every Media3 Metadata entry is merged through the generic populateMediaMetadata()
// API, so all metadata is consumed uniformly.
object StreamMetadataExtractor {
    fun extract(metadata: Metadata): MetadataReceivedEvent? {
        val builder = MediaMetadata.Builder()
        var streamUrl: String? = null

        for (i in 0 until metadata.length()) {
            // Entries are applied in order, so a later entry can overwrite a field an earlier one
            // set.
            metadata[i].populateMediaMetadata(builder)
            if (metadata[i] is IcyInfo) {
                // Keep the last non-empty ICY url as artwork fallback.
                (metadata[i] as IcyInfo).url?.takeIf { it.isNotEmpty() }?.let { streamUrl = it }
            }
        }

        val merged = builder.build()
        var title = merged.title?.toString()
        var artist = merged.artist?.toString()

        // If we still don't have an artist but do have a title, attempt to split
        // "Artist - Title" raw strings (e.g. ICY StreamTitle or ID3 TIT2 with a
        // composite value).
        if (artist == null && title != null) {
            // Only runs when no artist was found, so an explicit artist is never replaced. For
            // "X-Ray Band - Hi-Fi - Live" this gives artist "X-Ray Band" and title "Hi-Fi - Live".
            // For "Band - " the title becomes null.
            val parsed = parseStreamTitle(title)
            title = parsed.first
            artist = parsed.second
        }

        val album = merged.albumTitle?.toString()
        // The ICY url is used only when no artwork uri was merged.
        val artwork = merged.artworkUri?.toString() ?: streamUrl
        val genre = merged.genre?.toString()

        // Callers never receive an event whose fields are all null.
        if (title == null && artist == null && album == null && artwork == null && genre == null) {
            return null
        }

        return MetadataReceivedEvent(title, artist, album, artwork, genre)
    }

    // Parses a raw stream metadata string into an (title, artist) pair.
    //
    // Splits on the first occurrence of " - " (space-padded): ICY StreamTitle and many ID3
    // composite values use "Artist - Title", but either side may contain hyphens without
    // spaces. A greedy hyphen split would break those cases; the space-padded delimiter
    // keeps them intact.
    //
    // Returns a (title, artist) pair. If there is no " - " separator, the full string is
    // returned as title with null artist.
    fun parseStreamTitle(raw: String): Pair<String?, String?> {
        val trimmed = raw.trim()
        // Blank input yields (null, null), not empty strings.
        if (trimmed.isEmpty()) return Pair(null, null)

        val idx = trimmed.indexOf(" - ")
        return if (idx >= 0) {
            val artist = trimmed.substring(0, idx).trim()
            // Adding 3 skips the three-character " - " delimiter.
            val title = trimmed.substring(idx + 3).trim()
            Pair(title.ifEmpty { null }, artist.ifEmpty { null })
        } else {
            Pair(trimmed, null)
        }
    }
}

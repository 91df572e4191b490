/*
 * Progress event whose pairs() flattens media id, position, duration and timestamp into keyed
 * entries tagged PLAYBACK_PROGRESS_UPDATED.
 */
package com.norrivo.trackplayer.models

data class PlaybackProgressUpdatedEvent(
    val mediaId: String,
    val position: Double,
    val duration: Double,
    val timestamp: Long,
) : EmitEvent {
    override val type = EmitEventType.PLAYBACK_PROGRESS_UPDATED

    override fun pairs(): Array<Pair<String, Any>> {
        // Timestamp is sent as a Double, unlike its Long field.
        return arrayOf(
            "mediaId" to mediaId,
            "position" to position,
            "duration" to duration,
            "timestamp" to timestamp.toDouble()
        )
    }
}

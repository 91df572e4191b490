package com.norrivo.trackplayer.models

/** category is "network", "source", "renderer" or "unknown". */
data class PlaybackErrorEvent(
    val category: String,
    val message: String
) : EmitEvent {
    override val type = EmitEventType.PLAYBACK_ERROR

    override fun pairs(): Array<Pair<String, Any>> = arrayOf("category" to category, "message" to message)
}

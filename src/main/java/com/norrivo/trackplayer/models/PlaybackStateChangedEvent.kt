/*
 * Event carrying one state string, emitted under the key "state" with type PLAYBACK_STATE_CHANGED.
 */
package com.norrivo.trackplayer.models

data class PlaybackStateChangedEvent(
    val state: String
) : EmitEvent {
    override val type = EmitEventType.PLAYBACK_STATE_CHANGED

    override fun pairs(): Array<Pair<String, Any>> {
        return arrayOf("state" to state)
    }
}

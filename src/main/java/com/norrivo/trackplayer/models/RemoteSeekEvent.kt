/*
 * Event with one position value, emitted under key "position" as REMOTE_SEEK.
 */
package com.norrivo.trackplayer.models

data class RemoteSeekEvent(
    val position: Double
) : EmitEvent {
    override val type = EmitEventType.REMOTE_SEEK

    override fun pairs(): Array<Pair<String, Any>> {
        return arrayOf("position" to position)
    }
}

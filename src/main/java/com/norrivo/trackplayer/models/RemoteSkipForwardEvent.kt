/*
 * Event carrying a skip interval, emitted under key "interval" with type REMOTE_SKIP_FORWARD.
 */
package com.norrivo.trackplayer.models

data class RemoteSkipForwardEvent(
    val interval: Double
) : EmitEvent {
    override val type = EmitEventType.REMOTE_SKIP_FORWARD

    override fun pairs(): Array<Pair<String, Any>> {
        return arrayOf("interval" to interval)
    }
}

/*
 * Event carrying a skip interval, emitted under key "interval" with type REMOTE_SKIP_BACKWARD.
 */
package com.norrivo.trackplayer.models

data class RemoteSkipBackwardEvent(
    val interval: Double
) : EmitEvent {
    override val type = EmitEventType.REMOTE_SKIP_BACKWARD

    override fun pairs(): Array<Pair<String, Any>> {
        return arrayOf("interval" to interval)
    }
}

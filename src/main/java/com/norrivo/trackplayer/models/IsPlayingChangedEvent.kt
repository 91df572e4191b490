/*
 * Carries the player's playing flag to JS as the single pair "isPlaying".
 */
package com.norrivo.trackplayer.models

data class IsPlayingChangedEvent(
    val isPlaying: Boolean
) : EmitEvent {
    override val type = EmitEventType.IS_PLAYING_CHANGED

    override fun pairs(): Array<Pair<String, Any>> = arrayOf("isPlaying" to isPlaying)
}

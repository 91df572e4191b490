/*
 * Serializable player commands, each holding a camel-case string value that differs from its
 * constant name.
 */
package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable

@Serializable
enum class PlayerCommand(val value: String) {
    SEEK("seek"),
    PLAY_PAUSE("playPause"),
    NEXT("next"),
    PREVIOUS("previous"),
    STOP("stop"),
    SKIP_FORWARD("skipForward"),
    SKIP_BACKWARD("skipBackward");
}

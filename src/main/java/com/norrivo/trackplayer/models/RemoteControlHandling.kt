/*
 * Serializable enum of the three modes for handling remote controls.
 */
package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable

@Serializable
enum class RemoteControlHandling {
    NATIVE,
    JS,
    HYBRID,
}

/*
 * Three-valued setting; kotlinx serialization encodes each constant by its name.
 */
package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable

@Serializable
enum class WakeMode {
    NONE,
    LOCAL,
    NETWORK,
}

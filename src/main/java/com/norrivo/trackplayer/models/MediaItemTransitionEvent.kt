package com.norrivo.trackplayer.models

import com.facebook.react.bridge.WritableMap

/** Without an item (the queue emptied), the event carries only the index. */
data class MediaItemTransitionEvent(
    val item: WritableMap?,
    val index: Int
) : EmitEvent {
    override val type = EmitEventType.MEDIA_ITEM_TRANSITION

    override fun pairs(): Array<Pair<String, Any>> =
        pairsOfSet("item" to item, "index" to index)
}

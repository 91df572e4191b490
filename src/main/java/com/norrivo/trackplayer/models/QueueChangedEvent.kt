package com.norrivo.trackplayer.models

/** Tells JS to read the queue again; it carries nothing. */
class QueueChangedEvent : EmitEvent {
    override val type = EmitEventType.QUEUE_CHANGED

    override fun pairs(): Array<Pair<String, Any>> = emptyArray()
}

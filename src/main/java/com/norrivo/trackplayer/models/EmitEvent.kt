package com.norrivo.trackplayer.models

/** An event for JS: emitted under its type's name, with pairs() as the event's map. */
interface EmitEvent {
    val type: EmitEventType

    fun pairs(): Array<Pair<String, Any>>
}

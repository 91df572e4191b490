package com.norrivo.trackplayer.models

/** An event for JS: emitted under its type's name, with pairs() as the event's map. */
interface EmitEvent {
    val type: EmitEventType

    fun pairs(): Array<Pair<String, Any>>
}

/** The pairs whose value is set; an unset field is left out of the event. */
fun pairsOfSet(vararg pairs: Pair<String, Any?>): Array<Pair<String, Any>> =
    pairs.mapNotNull { (key, value) -> value?.let { key to it } }.toTypedArray()

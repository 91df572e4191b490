/*
 * Turns an EmitEvent into a React map and sends it through the device event emitter, keyed by its
 * type's event name.
 */
package com.norrivo.trackplayer.extensions

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.norrivo.trackplayer.models.EmitEvent

/** Emits the event's pairs under its type's name; with no active React instance, nothing. */
fun emitEvent(context: ReactApplicationContext, event: EmitEvent) {
    // Sending needs a live React instance, so without one the event is dropped rather than queued.
    if (!context.hasActiveReactInstance()) return
    val map = Arguments.createMap()
    // Order matters: Int is matched before Number, so 3 stays an int, while 2.5 or a Long goes in
    // as a double.
    event.pairs().forEach { (key, value) ->
        when (value) {
            is String -> map.putString(key, value)
            is Boolean -> map.putBoolean(key, value)
            is Int -> map.putInt(key, value)
            is Number -> map.putDouble(key, value.toDouble())
            is ReadableMap -> map.putMap(key, value)
            is ReadableArray -> map.putArray(key, value)
            else -> map.putString(key, value.toString())
        }
    }
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(event.type.eventName, map)
}

package com.norrivo.trackplayer.models

import android.os.Bundle
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * An item's free-form extras: JSON in the models, a Bundle under [KEY] in a MediaItem's metadata
 * extras (where the cast converter reads them), plain maps and lists for JS.
 */
object MediaItemExtras {
    const val KEY = "rntp.extras"

    fun attachToMetadataExtras(bundle: Bundle, extras: Bundle) {
        bundle.putBundle(KEY, extras)
    }

    /** Null members are left out; whole numbers become Longs, arrays ArrayLists. */
    fun jsonToBundle(json: JsonObject): Bundle = Bundle().apply {
        json.forEach { (key, value) ->
            if (value is JsonObject) return@forEach putBundle(key, jsonToBundle(value))
            when (val plain = plainOf(value)) {
                null -> Unit
                is Boolean -> putBoolean(key, plain)
                is Long -> putLong(key, plain)
                is Double -> putDouble(key, plain)
                is String -> putString(key, plain)
                is ArrayList<*> -> putSerializable(key, plain)
            }
        }
    }

    /** JSON from plain values, maps, lists and Bundles; anything else becomes its text. */
    fun jsonOf(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is String -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to jsonOf(v) })
        is List<*> -> JsonArray(value.map { jsonOf(it) })
        is Bundle -> JsonObject(value.keySet().associateWith { @Suppress("DEPRECATION") jsonOf(value.get(it)) })
        else -> JsonPrimitive(value.toString())
    }

    fun plainOf(json: JsonElement): Any? = when (json) {
        is JsonNull -> null
        is JsonPrimitive -> if (json.isString) json.content else json.booleanOrNull ?: json.longOrNull ?: json.content.toDouble()
        is JsonObject -> json.mapValues { plainOf(it.value) }
        is JsonArray -> ArrayList(json.map { plainOf(it) })
    }
}

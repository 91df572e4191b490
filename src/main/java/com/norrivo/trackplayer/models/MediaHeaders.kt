package com.norrivo.trackplayer.models

import java.util.concurrent.ConcurrentHashMap

/** The HTTP request headers that items' urls carry, by URL; the service adds them to requests. */
object MediaHeaders {
    private val headersByUrl = ConcurrentHashMap<String, Map<String, String>>()

    fun set(url: String, headers: Map<String, String>) {
        headersByUrl[url] = headers
    }

    fun get(url: String): Map<String, String>? = headersByUrl[url]

    fun clear() = headersByUrl.clear()
}

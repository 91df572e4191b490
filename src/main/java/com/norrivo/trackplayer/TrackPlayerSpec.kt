/*
 * Declares, as abstract methods on a React Native context module, every call the JS side can make
 * to the track player: setup, transport, queue edits, state queries, commands, browse tree, sleep
 * timer, preload and teardown. A subclass supplies the bodies, and this class holds no state and
 * fixes no order of calls. JS numbers reach these methods as Double, so indices, offsets and
 * counts arrive as Double and the implementer must turn them into Ints. Getters hand React
 * writable maps and arrays, or plain values, straight back to JS.
 */
package com.norrivo.trackplayer

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/** The track player's JS interface, which TrackPlayerModule implements. */
abstract class TrackPlayerSpec(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    abstract fun setupPlayer(map: ReadableMap)
    abstract fun play()
    abstract fun pause()
    abstract fun stop()
    abstract fun seekTo(position: Double)
    abstract fun seekBy(offset: Double)
    abstract fun skipToNext()
    abstract fun skipToPrevious()
    abstract fun skipToIndex(index: Double)
    abstract fun retry()
    abstract fun clearCache()
    abstract fun setPlaybackSpeed(speed: Double)
    abstract fun setVolume(volume: Double)
    abstract fun setMediaItem(map: ReadableMap)
    /**
     * startIndex is a JS number like the other indices, so it arrives as a Double.
     */
    abstract fun setMediaItems(data: ReadableArray, startIndex: Double)
    abstract fun addMediaItem(map: ReadableMap)
    abstract fun addMediaItems(data: ReadableArray)
    abstract fun insertMediaItem(index: Double, map: ReadableMap)
    abstract fun insertMediaItems(index: Double, data: ReadableArray)
    abstract fun removeMediaItem(index: Double)
    abstract fun removeMediaItems(fromIndex: Double, toIndex: Double)
    abstract fun clear()
    abstract fun replaceMediaItem(index: Double, map: ReadableMap)
    abstract fun moveMediaItem(fromIndex: Double, toIndex: Double)
    abstract fun updateMetadata(index: Double, metadata: ReadableMap)
    abstract fun getPlaybackState(): String
    abstract fun isPlaying(): Boolean
    abstract fun getProgress(): WritableMap
    abstract fun getPlaybackSpeed(): Double
    abstract fun getVolume(): Double
    abstract fun getActiveMediaItem(): WritableMap?
    abstract fun getActiveMediaItemIndex(): Double?
    abstract fun getQueue(): WritableArray
    abstract fun getRepeatMode(): String
    abstract fun isShuffleEnabled(): Boolean
    abstract fun setCommands(commands: ReadableMap)
    abstract fun setRepeatMode(mode: String)
    abstract fun setShuffleEnabled(enabled: Boolean)
    abstract fun setBrowseTree(categories: ReadableArray)
    abstract fun updateProgressSyncHeaders(headers: ReadableMap)
    abstract fun sleepAfterTime(seconds: Double, fadeOutSeconds: Double)
    abstract fun sleepAfterMediaItemAtIndex(index: Double)
    abstract fun getSleepTimer(): WritableMap?
    abstract fun cancelSleepTimer()
    abstract fun preload(item: ReadableMap, duration: Double)
    abstract fun cancelPreload(item: ReadableMap)
    abstract fun destroy()
    /**
     * addListener and removeListeners are the pair that React Native's NativeEventEmitter calls on
     * a native module when JS subscribes and unsubscribes; the count comes as a Double.
     */
    abstract fun addListener(eventType: String)
    abstract fun removeListeners(count: Double)
}

/*
 * Tests the track player's model types: how PlayerConfig reads a JS map and merges command
 * settings, that a config survives a store and a load through the app, which BrowseMediaItem
 * shapes count as browsable or playable, and how a stream title splits into title and artist.
 */
package com.norrivo.trackplayer

import com.norrivo.trackplayer.models.BrowseMediaItem
import com.norrivo.trackplayer.models.PlayerCommand
import com.norrivo.trackplayer.models.PlayerConfig
import com.norrivo.trackplayer.models.RemoteControlHandling.HYBRID
import com.norrivo.trackplayer.models.RemoteControlHandling.JS
import com.norrivo.trackplayer.models.RemoteControlHandling.NATIVE
import com.norrivo.trackplayer.models.StreamMetadataExtractor
import com.norrivo.trackplayer.models.TaskRemovedBehavior
import com.norrivo.trackplayer.models.WakeMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackPlayerModelsTest {
  @Test
  fun configFromMapHasDefaultsAndACacheFallback() {
    // An empty map yields the default config.
    assertEquals(PlayerConfig(), PlayerConfig.fromReadableMap(map()))
    // An empty cache map still gives the default cache size of 524288000 bytes and a preload
    // window of 0.
    assertEquals(524288000L to 0, PlayerConfig.fromReadableMap(map("cache" to map())).let { it.cacheMaxSizeBytes to it.preloadWindow })
    val config = PlayerConfig.fromReadableMap(map(
      "cache" to map("maxSizeBytes" to 1000.0, "preloading" to map("window" to 2.0)),
      "android" to map("wakeMode" to "network", "taskRemovedBehavior" to "stop"),
    ))
    // JS numbers arrive as doubles and are narrowed to 1000L and 2; the lowercase strings pick the
    // enum values.
    assertEquals(listOf(1000L, 2, WakeMode.NETWORK, TaskRemovedBehavior.STOP), listOf(config.cacheMaxSizeBytes, config.preloadWindow, config.wakeMode, config.taskRemovedBehavior))
  }

  @Test
  fun withCommandsRules() {
    val js = PlayerConfig(remoteControlHandling = JS)
    // An unknown handling value keeps the current one.
    assertEquals(JS, js.withCommands(map("handling" to "bogus")).remoteControlHandling)
    val perCommand = map("seek" to "js", "next" to "other")
    // Per-command handling is taken only under hybrid, so native handling leaves the map empty.
    assertEquals(emptyMap<String, Any>(), js.withCommands(map("handling" to "native", "perCommandHandling" to perCommand)).perCommandHandling)
    val hybrid = js.withCommands(map(
      "handling" to "hybrid", "perCommandHandling" to perCommand,
      "capabilities" to listOf("seek", "bogus", "next"), "forwardInterval" to 10.9,
    ))
    assertEquals(HYBRID, hybrid.remoteControlHandling)
    // Under hybrid, "js" maps to JS and any other value, such as "other", to NATIVE.
    assertEquals(mapOf("seek" to JS, "next" to NATIVE), hybrid.perCommandHandling)
    // Unknown capabilities are dropped, and the given order is kept.
    assertEquals(listOf(PlayerCommand.SEEK, PlayerCommand.NEXT), hybrid.availableCommands)
    // 10.9 is truncated to 10, and backwardInterval, not given, keeps its default of 15.
    assertEquals(10L to 15L, hybrid.forwardInterval to hybrid.backwardInterval)
    // Leaving hybrid keeps the per-command map.
    assertEquals(hybrid.perCommandHandling, hybrid.withCommands(map("handling" to "js")).perCommandHandling)

    val app = RuntimeEnvironment.getApplication()
    // Loading into a fresh PlayerConfig gives back what was stored, headers included.
    hybrid.copy(progressSyncHttpHeaders = mapOf("A" to "b")).store(app)
    assertEquals(hybrid.copy(progressSyncHttpHeaders = mapOf("A" to "b")), PlayerConfig().load(app))
  }

  @Test
  fun browseItemsAreFoldersOnlyWithChildrenAndNoUrl() {
    val folder = BrowseMediaItem("f", children = emptyList())
    val both = BrowseMediaItem("b", url = "/a.wav", children = emptyList())
    val bare = BrowseMediaItem("n")
    // Browsable needs children and no url, so "b", with both, is only playable.
    assertEquals(listOf(true, false, false), listOf(folder, both, bare).map { it.isBrowsable() })
    assertEquals(listOf(false, true, false), listOf(folder, both, bare).map { it.isPlayable() })
    // A folder has no url, so its MediaItem carries no local configuration.
    assertEquals(null, folder.toMediaItem().localConfiguration)
  }

  @Test
  fun streamTitleSplitsOnTheFirstSpacedDash() {
    // Only " - " with spaces splits, and only at its first place: the left side is the artist and
    // the rest the title, returned as title to artist.
    assertEquals("Hi-Fi - Live" to "X-Ray Band", StreamMetadataExtractor.parseStreamTitle("X-Ray Band - Hi-Fi - Live"))
    // The text is trimmed, and with no separator all of it is the title.
    assertEquals("Plain" to null, StreamMetadataExtractor.parseStreamTitle(" Plain "))
    assertEquals(null to null, StreamMetadataExtractor.parseStreamTitle("  "))
  }
}

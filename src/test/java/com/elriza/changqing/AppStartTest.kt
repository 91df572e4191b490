/*
 * Checks that Robolectric starts the manifest's application as MainApplication, and that its
 * packages, given a test React context, create the native modules in exactly the listed order, the
 * first of which reports the app's constants.
 */
package com.elriza.changqing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun manifestStartsMainApplicationWhosePackagesCreateEveryModule() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    val context = reactContext()
    val modules = (app as MainApplication).packages.flatMap { it.createNativeModules(context) }
    assertEquals(
      listOf("QingAppInfo", "NetworkStatusModule", "SystemBarsModule", "LocalMusicScanner", "AudioFxModule", "MusicFreeRuntimeModule", "TrackPlayer"),
      modules.map { it.name },
    )
    assertEquals(
      mapOf("versionCode" to "25", "versionName" to "1.4.1", "packageName" to "com.elriza.changqing"),
      (modules.first() as QingAppInfoModule).constants,
    )
    // Every module is invalidated before the test ends.
    modules.forEach { it.invalidate() }
  }
}

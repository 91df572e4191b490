/*
 * Tests the system bars module on a Robolectric activity set as the context's current activity.
 * Enabling edge-to-edge makes both bars transparent, and restoring puts back the colours they had
 * before. A fallback colour goes to the navigation bar only after a delayed check finds the
 * content short. Each call resolves true with an activity and false without one.
 */
package com.elriza.changqing

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SystemBarsModuleTest {
  /**
   * setup() takes the activity through create, start and resume, so its window exists before the
   * module touches it.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val context = reactContext().apply { setCurrentActivity(activity) }
  private val module = SystemBarsModule(context)
  private val window = activity.window

  /**
   * Each call is awaited on the main looper, where the module changes the window.
   */
  private fun call(block: (TestPromise) -> Unit): Any? = TestPromise().also(block).await()

  /** Content whose React root is [height] px tall, then enable with [fallback] and wait out the check. */
  private fun enableOver(height: Int, fallback: String?) {
    // The plain View stands for the React root at the given height.
    activity.setContentView(View(activity), ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
    assertEquals(true, call { module.enablePlayerEdgeToEdge(fallback, it) })
    // Idling 200 ms lets the delayed height check run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
  }

  @Test
  fun enableMakesBarsTransparentAndRestorePutsThemBack() {
    window.statusBarColor = Color.BLUE
    window.navigationBarColor = Color.GREEN
    // With no fallback both bars become transparent.
    assertEquals(true, call { module.enablePlayerEdgeToEdge(null, it) })
    assertEquals(Color.TRANSPARENT, window.statusBarColor)
    assertEquals(Color.TRANSPARENT, window.navigationBarColor)

    assertEquals(true, call { module.restoreSystemBars(it) })
    // Restoring brings back the colours set before enabling.
    assertEquals(Color.BLUE, window.statusBarColor)
    assertEquals(Color.GREEN, window.navigationBarColor)
  }

  @Test
  fun fallbackColoursTheNavigationBarOnlyUnderShortContent() {
    // Content 100 px tall counts as short, so the navigation bar gets the fallback.
    enableOver(100, "#123456")
    assertEquals(Color.parseColor("#123456"), window.navigationBarColor)
    assertEquals(true, call { module.restoreSystemBars(it) })

    // Over 5000 px of content the check leaves the bar transparent.
    enableOver(5000, "#123456")
    assertEquals(Color.TRANSPARENT, window.navigationBarColor)

    // "#12345G" is not a valid hex colour, so no fallback is applied.
    enableOver(100, "#12345G")
    assertEquals(Color.TRANSPARENT, window.navigationBarColor)
  }

  @Test
  fun keepScreenOnSetsAndClearsTheFlag() {
    assertEquals(true, call { module.setKeepScreenOn(true, it) })
    // The mask keeps only this one flag out of the window's flags.
    assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    assertEquals(true, call { module.setKeepScreenOn(false, it) })
    assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  @Test
  fun withoutAnActivityEachCallResolvesFalse() {
    // Once the activity is cleared, every call below resolves false.
    context.setCurrentActivity(null)
    assertEquals(false, call { module.enablePlayerEdgeToEdge("#000000", it) })
    assertEquals(false, call { module.restoreSystemBars(it) })
    assertEquals(false, call { module.setKeepScreenOn(true, it) })
  }
}

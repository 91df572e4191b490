/*
 * Switches the host activity's window to a transparent, edge-to-edge system bar setup for a player
 * screen and later puts the earlier bar state back, as promise-returning React Native methods.
 * Enabling saves the window's bar colours, contrast flags, light-appearance flags and decor
 * background into a snapshot, and restoring applies that snapshot and then clears it. When a
 * fallback colour is given, enabling also sets it as the window background and posts a delayed
 * check that paints the navigation bar with that colour if the content root is shorter than the
 * window. Restoring cancels that pending check. Each window change runs on the UI queue thread.
 */
package com.elriza.changqing

import android.app.Activity
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SystemBarsModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Set only while the snapshot is null, so repeated enables keep the state from before the first
   * one rather than the transparent state; restore resets it to null.
   */
  private var snapshot: SystemBarsSnapshot? = null
  /**
   * Holds the last posted cover check so restore can remove it from the decor view's queue.
   */
  private var navigationBarCoverCheck: Runnable? = null

  override fun getName(): String = "SystemBarsModule"

  @ReactMethod
  fun enablePlayerEdgeToEdge(fallbackColor: String?, promise: Promise) {
    // With no current activity the promise resolves to false instead of rejecting, and no window
    // state changes.
    val activity = currentActivity
    if (activity == null) {
      promise.resolve(false)
      return
    }

    reactContext.runOnUiQueueThread {
      try {
        val window = activity.window
        val controller = WindowInsetsControllerCompat(window, window.decorView)

        // A second enable before restore keeps the first snapshot.
        if (snapshot == null) {
          snapshot = captureSnapshot(window, controller)
        }

        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          window.navigationBarDividerColor = Color.TRANSPARENT
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          window.isNavigationBarContrastEnforced = false
          window.isStatusBarContrastEnforced = false
        }
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false

        // A missing or malformed colour leaves the background unchanged and posts no cover check.
        val fallbackColorInt = parseColorInt(fallbackColor)
        if (fallbackColorInt != null) {
          window.setBackgroundDrawable(ColorDrawable(fallbackColorInt))
          scheduleNavigationBarCoverCheck(activity, window, fallbackColorInt)
        }

        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("ENABLE_PLAYER_EDGE_TO_EDGE_FAILED", error)
      }
    }
  }

  @ReactMethod
  fun restoreSystemBars(promise: Promise) {
    val activity = currentActivity
    if (activity == null) {
      promise.resolve(false)
      return
    }

    reactContext.runOnUiQueueThread {
      try {
        val window = activity.window
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        val saved = snapshot

        // A cover check still pending from enable would paint the restored bar with the fallback.
        navigationBarCoverCheck?.let { window.decorView.removeCallbacks(it) }
        navigationBarCoverCheck = null
        // Runs even when no snapshot exists, so restoring without a prior enable still turns
        // window fitting back on.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        if (saved != null) {
          window.statusBarColor = saved.statusBarColor
          window.navigationBarColor = saved.navigationBarColor
          // The divider colour is only written back when it was captured, which happens only on P
          // and later.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && saved.navigationBarDividerColor != null) {
            window.navigationBarDividerColor = saved.navigationBarDividerColor
          }
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saved.isNavigationBarContrastEnforced?.let { window.isNavigationBarContrastEnforced = it }
            saved.isStatusBarContrastEnforced?.let { window.isStatusBarContrastEnforced = it }
          }
          controller.isAppearanceLightStatusBars = saved.lightStatusBars
          controller.isAppearanceLightNavigationBars = saved.lightNavigationBars
          // A null captured background is passed through as well.
          window.setBackgroundDrawable(saved.decorBackground)
        }
        snapshot = null

        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("RESTORE_SYSTEM_BARS_FAILED", error)
      }
    }
  }

  @ReactMethod
  fun setKeepScreenOn(enabled: Boolean, promise: Promise) {
    val activity = currentActivity
    if (activity == null) {
      promise.resolve(false)
      return
    }

    reactContext.runOnUiQueueThread {
      try {
        val window = activity.window
        if (enabled) {
          window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
          window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("SET_KEEP_SCREEN_ON_FAILED", error)
      }
    }
  }

  /**
   * Values that the running API level does not expose are stored as null, and restore skips null
   * entries.
   */
  private fun captureSnapshot(window: Window, controller: WindowInsetsControllerCompat): SystemBarsSnapshot {
    return SystemBarsSnapshot(
      statusBarColor = window.statusBarColor,
      navigationBarColor = window.navigationBarColor,
      navigationBarDividerColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        window.navigationBarDividerColor
      } else {
        null
      },
      isNavigationBarContrastEnforced = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        window.isNavigationBarContrastEnforced
      } else {
        null
      },
      isStatusBarContrastEnforced = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        window.isStatusBarContrastEnforced
      } else {
        null
      },
      lightStatusBars = controller.isAppearanceLightStatusBars,
      lightNavigationBars = controller.isAppearanceLightNavigationBars,
      decorBackground = window.decorView.background,
    )
  }

  /**
   * The check measures view heights, so it is posted on the decor view with a 120 ms delay rather
   * than run inline.
   */
  private fun scheduleNavigationBarCoverCheck(activity: Activity, window: Window, fallbackColor: Int) {
    window.decorView.postDelayed(
      Runnable {
        applyNavigationBarFallbackIfNeeded(activity, window, fallbackColor)
      }.also { navigationBarCoverCheck = it },
      120L,
    )
  }

  /**
   * Returns early without changes if there is no content view, it has no children, or a height is
   * zero or less. The 4 px margin allows small gaps: with a 2000 px window, a root of 1996 gives
   * 2000 < 2000, which is false and leaves the bar transparent, while a root of 1900 gives 1904 <
   * 2000 and paints the fallback.
   */
  private fun applyNavigationBarFallbackIfNeeded(activity: Activity, window: Window, fallbackColor: Int) {
    try {
      val content = window.decorView.findViewById<ViewGroup>(android.R.id.content) ?: return
      if (content.childCount <= 0) return
      val reactRootHeight = content.getChildAt(0).height
      if (reactRootHeight <= 0) return

      val windowHeight = getWindowHeightPx(activity)
      if (windowHeight <= 0) return

      // If the content root is shorter than the window height, the bottom area is likely not fully covered by app UI.
      if (reactRootHeight + 4 < windowHeight) {
        window.navigationBarColor = fallbackColor
      }
    } catch (_: Exception) {
      // Keep this fallback best-effort only.
    }
  }

  /**
   * On R and later this reads the current window metrics bounds, and on older versions it reads
   * the size of the default display.
   */
  private fun getWindowHeightPx(activity: Activity): Int {
    val windowManager = activity.windowManager
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      windowManager.currentWindowMetrics.bounds.height()
    } else {
      val point = Point()
      @Suppress("DEPRECATION")
      windowManager.defaultDisplay.getSize(point)
      point.y
    }
  }

  /**
   * Only "#RRGGBB" or "#AARRGGBB" pass. For example, " #FF000000 " trims to 9 characters and is
   * parsed, but a name such as "red" fails the length check. A null input becomes an empty string
   * and returns null.
   */
  private fun parseColorInt(color: String?): Int? {
    val normalized = color?.trim().orEmpty()
    if (normalized.length != 7 && normalized.length != 9) return null
    if (!normalized.startsWith("#")) return null
    return try {
      Color.parseColor(normalized)
    } catch (_: IllegalArgumentException) {
      null
    }
  }

  /**
   * Nullable fields stand for values not captured on the running API level.
   */
  private data class SystemBarsSnapshot(
    val statusBarColor: Int,
    val navigationBarColor: Int,
    val navigationBarDividerColor: Int?,
    val isNavigationBarContrastEnforced: Boolean?,
    val isStatusBarContrastEnforced: Boolean?,
    val lightStatusBars: Boolean,
    val lightNavigationBars: Boolean,
    val decorBackground: Drawable?,
  )
}

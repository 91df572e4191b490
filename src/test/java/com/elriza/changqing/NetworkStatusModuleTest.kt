/*
 * Tests the network status module against Robolectric's ConnectivityManager shadow. The helper
 * wifi() sets the capabilities of the active network, and state() reads the three flags of
 * getCurrentState. The listener test invokes by hand the network callback that the module
 * registers. Listeners are counted, so the callback exists only between the first addListener and
 * the removal of as many listeners as were added.
 */
package com.elriza.changqing

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkStatusModuleTest {
  private val connectivity =
    RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  /**
   * The network is always a Wi-Fi transport with internet; only validation varies, which is what
   * separates isConnected from isInternetReachable.
   */
  private fun wifi(validated: Boolean) {
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
  }

  private fun state(module: NetworkStatusModule): List<Boolean> {
    val promise = TestPromise()
    module.getCurrentState(promise)
    // Read from value without await, so getCurrentState must resolve within the call.
    val map = promise.value as ReadableMap
    return listOf("isConnected", "isInternetReachable", "isWifi").map { map.getBoolean(it) }
  }

  @Test
  fun currentStateReadsWifiValidationAndOffline() {
    val module = NetworkStatusModule(reactContext())
    wifi(validated = true)
    assertEquals(listOf(true, true, true), state(module))
    wifi(validated = false)
    // Without NET_CAPABILITY_VALIDATED the network counts as connected but not reachable.
    assertEquals(listOf(true, false, true), state(module))
    shadowOf(connectivity).setDefaultNetworkActive(false)
    shadowOf(connectivity).setActiveNetworkInfo(null)
    // With no default network active and no active network info, all three flags are false.
    assertEquals(listOf(false, false, false), state(module))
  }

  @Test
  fun changesReachJsOnlyWhileAListenerIsAdded() {
    val emitter = RecordingEmitter()
    val module = NetworkStatusModule(reactContext(emitter))
    wifi(validated = true)
    module.addListener("networkStatusChanged")
    module.addListener("networkStatusChanged")
    // Two addListener calls still register a single callback.
    val callback = shadowOf(connectivity).networkCallbacks.single()
    callback.onAvailable(connectivity.activeNetwork!!)
    // Lost with no replacement, while the active-network lookup still returns it: offline.
    callback.onLost(connectivity.activeNetwork!!)
    // Destructuring takes the first two events, from onAvailable and then onLost.
    val (available, lost) = emitter.named(NetworkStatusModule.EVENT_NAME).map { it as ReadableMap }
    assertEquals(listOf(true, false), listOf(available, lost).map { it.getBoolean("isConnected") })

    // Removing 1 of the 2 listeners keeps the callback registered; removing 5 more unregisters it.
    module.removeListeners(1)
    assertEquals(1, shadowOf(connectivity).networkCallbacks.size)
    module.removeListeners(5)
    assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    callback.onLost(connectivity.activeNetwork!!)
    // A call on the unregistered callback emits nothing, so the count stays at 2.
    assertEquals(2, emitter.named(NetworkStatusModule.EVENT_NAME).size)
  }
}

/*
 * Exposes Android connectivity state to React Native JavaScript, both on request and as pushed
 * events. The first JavaScript listener registers a default-network callback, and it is
 * unregistered when the listener count drops to zero or the module is invalidated. Each callback
 * rebuilds a map of three booleans from the current network's capabilities. That map is emitted
 * only while listeners exist and the React instance is active.
 */
package com.elriza.changqing

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class NetworkStatusModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  private val connectivityManager =
    reactContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  /**
   * Keeps the same callback from being registered twice, and from being unregistered when it is
   * not registered.
   */
  private var callbackRegistered = false
  /**
   * Counts JavaScript subscriptions, so the callback stays registered until the last one is
   * removed.
   */
  private var listenerCount = 0

  private val networkCallback =
    object : ConnectivityManager.NetworkCallback() {
      // Each callback rebuilds state from the active network rather than from the network passed
      // in, except that a lost network no longer counts even while the active-network lookup
      // still returns it.
      override fun onAvailable(network: Network) {
        emitCurrentState()
      }

      override fun onLost(network: Network) {
        emitCurrentState(connectivityManager.activeNetwork?.takeUnless { it == network })
      }

      override fun onCapabilitiesChanged(
        network: Network,
        capabilities: NetworkCapabilities,
      ) {
        emitCurrentState()
      }
    }

  override fun getName(): String = "NetworkStatusModule"

  @ReactMethod
  fun getCurrentState(promise: Promise) {
    promise.resolve(createStateMap())
  }

  @ReactMethod
  fun addListener(eventName: String) {
    listenerCount += 1

    if (!callbackRegistered) {
      connectivityManager.registerDefaultNetworkCallback(networkCallback)
      callbackRegistered = true
    }
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Clamped at zero, so with 1 listener, removeListeners(3) gives 0 rather than -2, and the
    // callback is then unregistered.
    listenerCount = (listenerCount - count).coerceAtLeast(0)

    if (listenerCount == 0 && callbackRegistered) {
      connectivityManager.unregisterNetworkCallback(networkCallback)
      callbackRegistered = false
    }
  }

  /**
   * Unregisters whatever the listener count is, so the callback does not outlive the module.
   */
  override fun invalidate() {
    if (callbackRegistered) {
      connectivityManager.unregisterNetworkCallback(networkCallback)
      callbackRegistered = false
    }

    super.invalidate()
  }

  private fun emitCurrentState(activeNetwork: Network? = connectivityManager.activeNetwork) {
    // Drops the event when no JavaScript listener exists or no React instance is active to receive
    // it.
    if (listenerCount == 0 || !reactContext.hasActiveReactInstance()) {
      return
    }

    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT_NAME, createStateMap(activeNetwork))
  }

  /**
   * The default argument reads the active network at call time. With no network, or no
   * capabilities for it, every flag is false.
   */
  private fun createStateMap(activeNetwork: Network? = connectivityManager.activeNetwork): WritableMap {
    val state = Arguments.createMap()
    val capabilities =
      activeNetwork?.let { network ->
        connectivityManager.getNetworkCapabilities(network)
      }

    state.putBoolean(
      "isConnected",
      capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
    )
    // Validated means the system has confirmed working internet access, which is stricter than the
    // internet capability behind isConnected.
    state.putBoolean(
      "isInternetReachable",
      capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
    )
    state.putBoolean(
      "isWifi",
      capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
    )

    return state
  }

  companion object {
    const val EVENT_NAME = "networkStatusChanged"
  }
}

/*
 * Bundles four native modules for React Native's host, and MainApplication lists this package
 * first; each call builds new instances bound to the given context.
 */
package com.elriza.changqing

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Gives each ReactApplicationContext this folder's modules. It registers no view managers.
 */
class ChangqingPackage : ReactPackage {
  /**
   * The modules come back in this order, each built on the same context.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      QingAppInfoModule(reactContext),
      NetworkStatusModule(reactContext),
      SystemBarsModule(reactContext),
      LocalMusicScannerModule(reactContext),
    )

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager> =
    emptyList()
}

/*
 * Hooks the track player's module into React Native; MainApplication lists it last among its
 * packages.
 */
package com.norrivo.trackplayer

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Gives each ReactApplicationContext its own TrackPlayerModule. It registers no view managers.
 */
class TrackPlayerPackage : ReactPackage {
    /**
     * A new module is built for every context the host passes in.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(TrackPlayerModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager> =
        emptyList()
}

/*
 * Runs the app's start-up path by hand under Robolectric and prints what it produces: each event
 * emitted, the name of each module the packages create, and QingAppInfo's constants. It asserts
 * nothing, so it passes whenever start-up does not throw.
 */
package com.elriza.changqing.example

import com.elriza.changqing.MainApplication
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app as React Native's host would, under Robolectric (see the README):
 * mvn -B -ntp test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    // The context wraps the real application, as the host's does.
    val context = ReactApplicationContext(app)
    // Events emitted during start-up go to standard output instead of JS.
    context.registerDeviceEventEmitter(
      object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) = println("event $eventName: $data")
      },
    )
    // Modules are created in package order, the same order the start test checks.
    val modules: List<NativeModule> = app.packages.flatMap { it.createNativeModules(context) }
    modules.forEach { println("module ${it.name}") }
    modules.filterIsInstance<com.elriza.changqing.QingAppInfoModule>().forEach { println("QingAppInfo ${it.constants}") }
    // Every module is invalidated before the test ends.
    modules.forEach { it.invalidate() }
  }
}

/*
 * Publishes fixed version and package identifiers to JavaScript as constants under the module
 * name. The values are hard-coded strings, not read from the installed package.
 */
package com.elriza.changqing

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class QingAppInfoModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = NAME

  override fun getConstants(): Map<String, Any> =
    mapOf(
      "versionCode" to "25",
      "versionName" to "1.4.1",
      "packageName" to "com.elriza.changqing",
    )

  companion object {
    const val NAME = "QingAppInfo"
  }
}

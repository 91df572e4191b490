package com.elriza.changqing

import android.app.Application
import cn.albetec.music.mobile.userApi.MusicFreeRuntimePackage
import com.elriza.audiofx.AudioFxPackage
import com.facebook.react.ReactPackage
import com.norrivo.trackplayer.TrackPlayerPackage

/**
 * The manifest's application. React Native's host reads [packages] to create the native modules.
 */
class MainApplication : Application() {
  val packages: List<ReactPackage> =
    listOf(
      ChangqingPackage(),
      AudioFxPackage(),
      MusicFreeRuntimePackage(),
      TrackPlayerPackage(),
    )
}

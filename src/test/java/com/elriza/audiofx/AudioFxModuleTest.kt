/*
 * Tests two AudioFxModule classes by reading their private fields through reflection. The first
 * keeps keepAliveTrack playing and its equalizer bound to the session while disabled, and after
 * release it binds nothing. The second, imported under an alias, has an equalizer only while
 * enabled and drops it when disabled.
 */
package com.elriza.audiofx

import android.media.AudioTrack
import android.media.audiofx.Equalizer
import com.elriza.changqing.reactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.selsavo.music.mobile.audiofx.AudioFxModule as OtherVersionAudioFxModule

/** Robolectric's SDK 35 tracks no audio effects, so the tests read the modules' own fields. */
@RunWith(RobolectricTestRunner::class)
class AudioFxModuleTest {
  /**
   * Reads a private field by name; if the field is renamed, this throws NoSuchFieldException.
   */
  private fun field(module: Any, name: String): Any? =
    module.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(module)

  private fun equalizer(module: Any) = field(module, "equalizer") as Equalizer?

  @Test
  fun equalizerFollowsSessionAndEnabledUntilRelease() {
    val module = AudioFxModule(reactContext())
    val track = field(module, "keepAliveTrack") as AudioTrack
    assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.playState)

    module.setSessionId(7)
    module.setEnabled(true)
    assertEquals(7, field(module, "boundSession"))
    assertTrue(equalizer(module)!!.enabled)

    // Disabling keeps it bound to the session, switched off.
    val bound = equalizer(module)!!
    module.setEnabled(false)
    assertEquals(bound, equalizer(module))
    assertFalse(bound.enabled)

    module.release()
    assertNull(equalizer(module))
    // release also tears down keepAliveTrack, leaving it uninitialized.
    assertEquals(AudioTrack.STATE_UNINITIALIZED, track.state)
    module.setSessionId(8)
    module.setEnabled(true)
    // After release, a new session and enabling it create no equalizer.
    assertNull(equalizer(module))
  }

  @Test
  fun otherVersionBindsOnlyWhileEnabled() {
    val module = OtherVersionAudioFxModule(reactContext())
    module.setSessionId(7)
    assertNull(equalizer(module))
    module.setEnabled(true)
    assertEquals(7, field(module, "boundSession"))
    assertTrue(equalizer(module)!!.enabled)
    module.setEnabled(false)
    assertNull(equalizer(module))
  }
}

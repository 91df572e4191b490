/*
 * Supplies the cast framework's options. The receiver application id comes from the PlayerConfig
 * stored for the app, or else the framework's default media receiver.
 */
package com.norrivo.trackplayer

import android.content.Context
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.norrivo.trackplayer.models.PlayerConfig

/** Hands the stored castReceiverAppId to the cast framework, which reads this class from the manifest. */
class TrackPlayerCastOptionsProvider : OptionsProvider {
    /**
     * Loads the stored config on each call instead of keeping a copy.
     */
    override fun getCastOptions(context: Context): CastOptions = CastOptions.Builder()
        .setReceiverApplicationId(
            PlayerConfig().load(context).castReceiverAppId ?: CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID
        )
        .build()

    /**
     * Null adds no session providers beyond the cast framework's own.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}

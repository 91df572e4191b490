package com.norrivo.trackplayer.models

import android.content.Context

/** A value kept in the TrackPlayerPrefs preferences; load returns the stored one or the defaults. */
interface Loadable {
    fun store(context: Context)

    fun load(context: Context): Loadable
}

package com.norrivo.trackplayer

import android.os.Handler
import android.os.Looper
import androidx.media3.session.MediaController
import java.util.concurrent.FutureTask

/**
 * Holds the connected MediaController, which may only be used on the main looper. The blocks get
 * null until setupPlayer has connected.
 */
class MainThreadMediaController {
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var controller: MediaController? = null

    fun get(): MediaController? = controller

    fun set(controller: MediaController?) {
        this.controller = controller
    }

    /** Runs the block on the main looper: at once when already there, else later. */
    fun run(block: (MediaController?) -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block(controller) else mainHandler.post { block(controller) }
    }

    /** Runs the block on the main looper and returns its value to the calling thread. */
    fun <T> sync(block: (MediaController?) -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) return block(controller)
        val task = FutureTask { block(controller) }
        mainHandler.post(task)
        return task.get()
    }
}

package com.norrivo.trackplayer.models

/** One constant for each event class; the name is the class name without "Event", lowerCamelCase. */
enum class EmitEventType(val eventName: String) {
    IS_PLAYING_CHANGED("isPlayingChanged"),
    MEDIA_ITEM_TRANSITION("mediaItemTransition"),
    MEDIA_METADATA_CHANGED("mediaMetadataChanged"),
    METADATA_RECEIVED("metadataReceived"),
    PLAYBACK_ERROR("playbackError"),
    PLAYBACK_PROGRESS_UPDATED("playbackProgressUpdated"),
    PLAYBACK_STATE_CHANGED("playbackStateChanged"),
    QUEUE_CHANGED("queueChanged"),
    REMOTE_SEEK("remoteSeek"),
    REMOTE_SKIP_BACKWARD("remoteSkipBackward"),
    REMOTE_SKIP_FORWARD("remoteSkipForward"),
    SLEEP_TIMER_TRIGGERED("sleepTimerTriggered"),
}

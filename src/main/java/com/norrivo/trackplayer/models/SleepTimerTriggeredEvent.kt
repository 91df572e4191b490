/*
 * Event whose sleepType field is emitted under the shorter key "type", tagged
 * SLEEP_TIMER_TRIGGERED.
 */
package com.norrivo.trackplayer.models

data class SleepTimerTriggeredEvent(
    val sleepType: String
) : EmitEvent {
    override val type = EmitEventType.SLEEP_TIMER_TRIGGERED

    override fun pairs(): Array<Pair<String, Any>> {
        return arrayOf("type" to sleepType)
    }
}

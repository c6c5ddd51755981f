/*
 * Event that carries an action string; pause() is its only factory, and it uses ACTION_PAUSE.
 */
package com.zalvono.dschat.data.event

import kotlin.jvm.JvmStatic

class AudioMessageEvent private constructor(val action: String) {
    companion object {
        const val ACTION_PAUSE = "pause"
        @JvmStatic
        fun pause(): AudioMessageEvent {
            return AudioMessageEvent(ACTION_PAUSE)
        }
    }
}

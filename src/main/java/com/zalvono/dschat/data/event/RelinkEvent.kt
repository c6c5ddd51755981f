package com.zalvono.dschat.data.event

import kotlin.jvm.JvmStatic

/**
 * Posted on the EventBus while the app links to the server again after a network change, and
 * with the outcome once it has ([STATE_CONNECTED] or [STATE_FAILED]).
 */
class RelinkEvent private constructor(val state: String) {
    companion object {
        const val STATE_CONNECTING = "connecting"
        const val STATE_CONNECTED = "connected"
        const val STATE_FAILED = "failed"

        @JvmStatic
        fun connecting(): RelinkEvent = RelinkEvent(STATE_CONNECTING)

        fun outcome(connected: Boolean): RelinkEvent = RelinkEvent(if (connected) STATE_CONNECTED else STATE_FAILED)
    }
}

package com.zalvono.dschat.data.event

import kotlin.jvm.JvmStatic

/**
 * Posted on the EventBus while the app links to the server again after a network change.
 */
class RelinkEvent private constructor(val state: String) {
    companion object {
        const val STATE_CONNECTING = "connecting"

        @JvmStatic
        fun connecting(): RelinkEvent = RelinkEvent(STATE_CONNECTING)
    }
}

package com.zalvono.dschat.data.event

/**
 * Posted on the EventBus when settings must refresh; the settings screens act on
 * [ACTION_KEY_UPDATE] (the encryption key pair changed).
 */
class PasscodeEvent(private val action: String) {
    fun action(): String = action

    companion object {
        const val ACTION_KEY_UPDATE = "key_update"
    }
}

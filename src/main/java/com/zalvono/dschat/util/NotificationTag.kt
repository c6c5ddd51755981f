package com.zalvono.dschat.util

import com.google.gson.Gson

/**
 * Addresses the one notification of a channel's thread (threadId 0: the channel itself).
 * [name] is this tag as JSON, used as the notification's tag, so that a posted notification's
 * tag reads back as a NotificationTag; [id] is the notification id.
 */
data class NotificationTag(val channelId: Int, val threadId: Long) {

    val id: Int
        get() = channelId

    val name: String
        get() = GSON.toJson(this)

    private companion object {
        val GSON = Gson()
    }
}

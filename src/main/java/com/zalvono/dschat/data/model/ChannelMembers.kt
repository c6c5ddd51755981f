package com.zalvono.dschat.data.model

/**
 * The members of one channel as the server lists them.
 */
class ChannelMembers(private val userIds: List<Int>) {
    fun userIds(): List<Int> = userIds
}

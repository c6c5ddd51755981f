package com.zalvono.dschat.data.local

import android.content.Context
import com.zalvono.dschat.data.model.Channel
import com.zalvono.dschat.data.model.User
import rx.Observable

/**
 * The local SQLite cache of the signed-in account's channels and users.
 */
class DatabaseHelper(private val context: Context) {
    /** The cached channel; completes empty when it is not cached. */
    fun queryChannel(channelId: Int): Observable<Channel> = TODO("GAPS §6")

    /** The bot user of a chatbot channel; completes empty when it is not cached. */
    fun queryChatBot(channel: Channel): Observable<User> = TODO("GAPS §6")
}

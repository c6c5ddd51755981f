package com.zalvono.dschat.data

import android.content.Context
import com.zalvono.dschat.data.local.DatabaseHelper
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.data.model.Channel
import com.zalvono.dschat.data.model.ChannelMembers
import com.zalvono.dschat.data.model.User
import com.zalvono.sylibx.login.model.LoginData
import java.io.InputStream
import okhttp3.OkHttpClient
import rx.Observable

/**
 * The signed-in account's chat data on the server: channels, members, users and their images.
 * Results are cached in [DatabaseHelper].
 */
class AccountManager(
    private val context: Context,
    private val account: LoginData?,
    private val preferencesHelper: PreferencesHelper,
    private val apiManager: ApiManager,
    private val databaseHelper: DatabaseHelper,
    private val okHttpClient: OkHttpClient,
) {
    /** The avatar image of a user at the given version; type is the size ("S", "M", "L"). */
    fun fetchAvatar(userId: Int, type: String, avatarVersion: Long): Observable<InputStream>? =
        TODO("GAPS §6")

    fun fetchSticker(stickerId: Int, type: String): Observable<InputStream> = TODO("GAPS §6")

    /** The Open Graph preview image of a link in a post. */
    fun fetchOG(postId: Long, url: String): Observable<InputStream> = TODO("GAPS §6")

    /** A user from the cache, else from the server. */
    fun queryUser(userId: Int): Observable<User> = TODO("GAPS §6")

    /** A channel from the cache, else from the server. */
    fun queryChannel(channelId: Int): Observable<Channel> = TODO("GAPS §6")

    fun fetchChannelMembers(channelId: Int): Observable<ChannelMembers> = TODO("GAPS §6")

    /** The given channels, fresh from the server. */
    fun fetchChannels(channelIds: List<Int>): Observable<List<Channel>> = TODO("GAPS §6")

    /** Whether the server can order the channel list by a sort method ("NAME"/"TIME"). */
    fun isSupportSortChannelByMethod(): Boolean = TODO("GAPS §6")
}

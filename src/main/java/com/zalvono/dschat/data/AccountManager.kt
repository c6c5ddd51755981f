package com.zalvono.dschat.data

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.zalvono.dschat.data.local.DatabaseHelper
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.data.model.Channel
import com.zalvono.dschat.data.model.ChannelMembers
import com.zalvono.dschat.data.model.Post
import com.zalvono.dschat.data.model.User
import com.zalvono.dschat.data.vo.ApiVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException
import java.io.InputStream
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import rx.Observable

/**
 * The signed-in account's chat data on the server: channels, members, users and their images.
 * Results are cached in [DatabaseHelper].
 *
 * Every call is a form POST to `webapi/<path>` of the account's base URL on [okHttpClient] (its
 * cookie jar holds the session); the path and version come from [ApiManager.retrieve].
 */
class AccountManager(
    private val context: Context,
    private val account: LoginData?,
    private val preferencesHelper: PreferencesHelper,
    private val apiManager: ApiManager,
    private val databaseHelper: DatabaseHelper,
    private val okHttpClient: OkHttpClient,
) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    /** The avatar image of a user at the given version; type is the size ("S", "M", "L"). */
    fun fetchAvatar(userId: Int, type: String, avatarVersion: Long): Observable<InputStream>? =
        image("SYNO.Chat.User", "avatar", "user_id" to userId, "type" to type, "avatar_version" to avatarVersion)

    fun fetchSticker(stickerId: Int, type: String): Observable<InputStream> =
        image("SYNO.Chat.Sticker", "get", "sticker_id" to stickerId, "type" to type)

    /** The Open Graph preview image of a link in a post. */
    fun fetchOG(postId: Long, url: String): Observable<InputStream> =
        image("SYNO.Chat.Post", "og_image", "post_id" to postId, "url" to url)

    /** The thumbnail of a post's attached file; type is the size. */
    fun fetchThumbnail(postId: Long, type: String): Observable<InputStream> =
        image("SYNO.Chat.Post", "thumbnail", "post_id" to postId, "type" to type)

    /** Queries the server's API table and keeps it in [ApiManager]. */
    fun queryApis(): Observable<Map<String, ApiVo>> = Observable.fromCallable {
        request<Map<String, ApiVo>>("SYNO.API.Info", "query", null, "query" to "all").also { apiManager.putAll(it) }
    }

    /**
     * The signed-in user, keeping its id and the server's encryption setting in the settings, and
     * the user in the cache (where [queryUser] finds it offline).
     */
    fun fetchMe(): Observable<User> = Observable.fromCallable {
        val data = request<JsonObject>("SYNO.Chat.User", "get", null)
        preferencesHelper.setAllowEncryption(data.get("allow_encryption")?.asBoolean == true)
        gson.fromJson(data.get("user"), User::class.java).also {
            preferencesHelper.myUserId = it.userId()
            databaseHelper.putUsers(listOf(it))
        }
    }

    /** A user from the cache, else from the server; none if the server refuses it (no such user). */
    fun queryUser(userId: Int): Observable<User> = databaseHelper.queryUser(userId).switchIfEmpty(
        Observable.fromCallable {
            request<User>("SYNO.Chat.User", "get", "user", "user_id" to userId).also { databaseHelper.putUsers(listOf(it)) }
        }.onErrorResumeNext { if (it is WebApiException) Observable.empty() else Observable.error(it) }
    )

    /** A channel from the cache, else from the server. */
    fun queryChannel(channelId: Int): Observable<Channel> = databaseHelper.queryChannel(channelId)
        .switchIfEmpty(fetchChannels(listOf(channelId)).flatMapIterable { it })

    fun fetchChannelMembers(channelId: Int): Observable<ChannelMembers> = Observable.fromCallable {
        ChannelMembers(request<List<Int>>("SYNO.Chat.Channel.Member", "list", "members", "channel_id" to channelId))
    }

    /** All channels of the user, fresh from the server. */
    fun fetchChannels(): Observable<List<Channel>> = Observable.fromCallable {
        request<List<Channel>>("SYNO.Chat.Channel", "list", "channels").also { databaseHelper.putChannels(it) }
    }

    /** The given channels, fresh from the server. */
    fun fetchChannels(channelIds: List<Int>): Observable<List<Channel>> =
        fetchChannels().map { all -> all.filter { it.channelId() in channelIds } }

    /** Whether the server can order the channel list by a sort method ("NAME"/"TIME"). */
    fun isSupportSortChannelByMethod(): Boolean = apiManager.support("SYNO.Chat.Channel", 2)

    /** The channel's posts, fresh from the server; kept in the cache as the channel's preview. */
    fun fetchPosts(channelId: Int): Observable<List<Post>> = Observable.fromCallable {
        request<List<Post>>("SYNO.Chat.Post", "list", "posts", "channel_id" to channelId).also { databaseHelper.putPosts(channelId, it) }
    }

    /** The cached preview of the channel's posts, else fresh ones. */
    fun queryPosts(channelId: Int): Observable<List<Post>> = databaseHelper.queryPosts(channelId).switchIfEmpty(fetchPosts(channelId))

    /** Posts [message] to the channel (to the thread unless [threadId] is 0); gives the new post's id. */
    fun createPost(channelId: Int, threadId: Long, message: String): Observable<Long> = Observable.fromCallable {
        request<Long>("SYNO.Chat.Post", "create", "post_id", "channel_id" to channelId, "thread_id" to threadId, "message" to message)
    }

    /** Mutes the channel's notifications for a while; gives when they resume (ms). */
    fun snooze(channelId: Int): Observable<Long> = Observable.fromCallable {
        request<Long>("SYNO.Chat.Notification", "snooze", "snooze_until", "channel_id" to channelId)
    }

    /** Sends our SAS public key, gives the server's (both Base64). */
    fun exchangeSasKey(publicKey: String): Observable<String> = Observable.fromCallable {
        request<String>("SYNO.Chat.Notification", "exchange_key", "public_key", "public_key" to publicKey)
    }

    /** Posts one web-API call; string values are sent in JSON quotes. */
    fun call(api: String, method: String, vararg params: Pair<String, Any>): Response {
        val info = apiManager.retrieve(api)
        val baseUrl = account?.baseUrl ?: throw WebApiException(WebApiErrorCode.WEBAPI_ERR_SID_NOT_FOUND.code)
        val form = FormBody.Builder().add("api", api).add("method", method).add("version", info.maxVersion.toString())
        params.forEach { (name, value) -> form.add(name, if (value is String) gson.toJson(value) else value.toString()) }
        val request = Request.Builder().url(baseUrl.resolve("webapi/${info.path}")!!).post(form.build()).build()
        return okHttpClient.newCall(request).execute()
    }

    /** The image the server answers; an error answer (JSON) throws [WebApiException]. */
    private fun image(api: String, method: String, vararg params: Pair<String, Any>): Observable<InputStream> = Observable.fromCallable {
        val body = call(api, method, *params).body!!
        if (body.contentType()?.subtype == "json") {
            val error = body.use { JsonParser.parseString(it.string()).asJsonObject.getAsJsonObject("error") }
            throw WebApiException(error?.get("code")?.asInt ?: WebApiErrorCode.WEBAPI_ERR_UNKNOWN.code)
        }
        body.byteStream()
    }

    /** The answer's `data` (or its member [key]); an error answer throws [WebApiException]. */
    private inline fun <reified T> request(api: String, method: String, key: String?, vararg params: Pair<String, Any>): T {
        val answer = call(api, method, *params).use { JsonParser.parseString(it.body!!.string()).asJsonObject }
        if (!answer.get("success").asBoolean) {
            throw WebApiException(answer.getAsJsonObject("error")?.get("code")?.asInt ?: WebApiErrorCode.WEBAPI_ERR_UNKNOWN.code)
        }
        val data: JsonObject = answer.getAsJsonObject("data")
        return gson.fromJson(if (key == null) data else data.get(key), object : TypeToken<T>() {}.type)
    }
}

package com.zalvono.dschat.data.remote

import android.content.Context
import com.google.gson.JsonParser
import com.zalvono.dschat.data.local.PreferencesHelper
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The live connection to the server that delivers new posts and channel changes while the app is
 * in use (run by SocketWorker, reconnected by SyncWorker after network changes).
 *
 * Nothing here reads pushed data yet, so the connection is its state: [connect] opens it with one
 * call the server answers only for a live session (on [okHttpClient], whose AuthResumeInterceptor
 * resumes an expired code sign-in on the way).
 */
class SocketHelper(
    private val context: Context,
    private val preferencesHelper: PreferencesHelper,
    private val okHttpClient: OkHttpClient,
) {
    @Volatile
    var isConnected = false
        private set

    /** Opens the connection (again); true if the session is live. */
    fun connect(): Boolean {
        val baseUrl = preferencesHelper.account?.baseUrl
        val api = preferencesHelper.apis?.get(SESSION_API)
        isConnected = baseUrl != null && api != null && runCatching {
            val url = baseUrl.resolve("webapi/${api.path}")!!.newBuilder().addQueryParameter("api", SESSION_API)
                .addQueryParameter("method", "list").addQueryParameter("version", "${api.minVersion}").build()
            okHttpClient.newCall(Request.Builder().url(url).build()).execute()
                .use { JsonParser.parseString(it.body!!.string()).asJsonObject["success"].asBoolean }
        }.getOrDefault(false)
        return isConnected
    }

    private companion object {
        const val SESSION_API = "SYNO.Chat.Channel"
    }
}

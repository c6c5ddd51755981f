package com.zalvono.dschat.data.remote

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalvono.dschat.data.ApiManager
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The signed-in user's key pair on the server (`SYNO.Chat.User` `get_key`/`set_key`); blocking calls.
 * Values are Base64, sent in JSON quotes.
 */
class KeyApi(private val baseUrl: HttpUrl, private val apiManager: ApiManager, private val client: OkHttpClient) {

    /** The public key and the sealed private key; null when none is set up. */
    fun get(): Pair<String, String>? {
        val data = call("get_key", 1)
        val publicKey = data?.get("public_key")?.asString ?: return null
        return publicKey to data.get("private_key").asString
    }

    /** Stores the pair; only version 2 replaces a different public key (renew). */
    fun set(publicKey: String, sealedPrivateKey: String, version: Int) {
        call("set_key", version, "public_key" to publicKey, "private_key" to sealedPrivateKey)
    }

    private fun call(method: String, version: Int, vararg params: Pair<String, String>): JsonObject? {
        val path = apiManager[API]?.path ?: throw WebApiException(WebApiErrorCode.WEBAPI_ERR_NO_SUCH_API.code)
        val body = FormBody.Builder().add("api", API).add("method", method).add("version", "$version")
        params.forEach { body.add(it.first, "\"${it.second}\"") }
        val request = Request.Builder().url(baseUrl.resolve("webapi/$path")!!).post(body.build()).build()
        client.newCall(request).execute().use { response ->
            val json = JsonParser.parseString(response.body!!.string()).asJsonObject
            if (!json["success"].asBoolean) throw WebApiException(json["error"].asJsonObject["code"].asInt)
            return json["data"]?.asJsonObject
        }
    }

    companion object {
        private const val API = "SYNO.Chat.User"
    }
}

/*
 * Posts a single get request, version 1, to the suggested-connection API at webapi/<path>. The
 * body carries only the API name, the method and the version. Both fields of the answer are
 * nullable, so a missing need_change or url arrives as null rather than as false or an empty
 * string.
 */
package com.zalvono.sylibx.login.api

import com.google.gson.annotations.SerializedName
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.retrofitConverter.ApiName
import com.zalvono.sylibx.webapi.retrofitConverter.Method
import com.zalvono.sylibx.webapi.retrofitConverter.Version
import com.zalvono.sylibx.webapi.vo.BaseVo
import kotlinx.coroutines.Deferred
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Asks a signed-in server whether it suggests another address to connect through.
 */
object SuggestConnWebApi {
    const val API_NAME = "SYNO.API.Auth.SuggestConn"
    private const val API_METHOD_GET = "get"
    private const val VERSION_1 = 1

    /**
     * Nothing is awaited here; the caller awaits the Deferred and checks the BaseVo.
     */
    fun getSuggestConnAsync(connectionManager: ConnectionManager): Deferred<BaseVo<SuggestConnVo>> {
        return connectionManager.createApiService(Services::class.java)
            .getSuggestConnAsync(connectionManager.getPath(API_NAME), SuggestConnGet())
    }

    interface Services {
        @POST("webapi/{path}")
        fun getSuggestConnAsync(
            @Path("path") path: String,
            @Body body: SuggestConnGet,
        ): Deferred<BaseVo<SuggestConnVo>>
    }

    /**
     * @param needChange true when the client should move to [url]
     * @param url the suggested address, e.g. "https://nas.example:5001"
     */
    data class SuggestConnVo(
        @SerializedName("need_change")
        val needChange: Boolean? = null,
        val url: String? = null,
    )

    /**
     * Has no fields of its own beyond the three that name the call.
     */
    class SuggestConnGet {
        @ApiName
        val api = API_NAME

        @Method
        val method = API_METHOD_GET

        @Version
        val version = VERSION_1
    }
}

/*
 * Sends one check request to the redirect-URI sign-in API and posts it to webapi/<path> for that
 * API. The body carries this app's redirect URI and client id as redirect_uri and client_id, along
 * with the API name, the method and version 1. A successful answer carries no data, so the caller
 * only needs the BaseVo's status.
 */
package com.zalvono.sylibx.login.api

import com.google.gson.annotations.SerializedName
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.retrofitConverter.ApiName
import com.zalvono.sylibx.webapi.retrofitConverter.Method
import com.zalvono.sylibx.webapi.retrofitConverter.NoDoubleQuoteParam
import com.zalvono.sylibx.webapi.retrofitConverter.Version
import com.zalvono.sylibx.webapi.vo.BaseVo
import kotlinx.coroutines.Deferred
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Asks a web-login (DSM 7) server whether it accepts code (OAuth) sign-in for this app's redirect
 * URI on the port it was reached at; any error answer means it does not.
 */
object RedirectUriWebApi {
    const val API_NAME = "SYNO.API.Auth.RedirectURI"
    private const val API_METHOD_CHECK = "check"
    private const val VERSION_1 = 1

    /**
     * The Deferred is not awaited here; callers await it and read its status.
     */
    fun checkAsync(connectionManager: ConnectionManager, redirectUri: String, clientId: String): Deferred<BaseVo<Void?>> {
        return connectionManager.createApiService(Services::class.java)
            .checkAsync(connectionManager.getPath(API_NAME), RedirectUriCheck(redirectUri, clientId))
    }

    interface Services {
        @POST("webapi/{path}")
        fun checkAsync(
            @Path("path") path: String,
            @Body body: RedirectUriCheck,
        ): Deferred<BaseVo<Void?>>
    }

    /**
     * Both values are passed as given, with no check for blank strings.
     */
    class RedirectUriCheck(
        @SerializedName("redirect_uri")
        @NoDoubleQuoteParam
        val redirectUri: String,
        @SerializedName("client_id")
        @NoDoubleQuoteParam
        val clientId: String,
    ) {
        @ApiName
        val api = API_NAME

        @Method
        val method = API_METHOD_CHECK

        @Version
        val version = VERSION_1
    }
}

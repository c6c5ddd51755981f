package com.zalvono.sylibx.login.api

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
 * Asks the server which sign-in types it offers. The answer also sets the `_SSID` cookie, the
 * server's static Noise key (`rs`) for a password sign-in.
 */
object AuthTypeApi {
    const val API_NAME = "SYNO.API.Auth.Type"
    private const val API_METHOD_GET = "get"
    private const val VERSION_1 = 1

    fun getAsync(connectionManager: ConnectionManager): Deferred<BaseVo<List<AuthTypeVo>>> {
        return connectionManager.createApiService(Services::class.java)
            .getAsync(connectionManager.getPath(API_NAME), AuthTypeGet())
    }

    interface Services {
        @POST("webapi/{path}")
        fun getAsync(
            @Path("path") path: String,
            @Body body: AuthTypeGet,
        ): Deferred<BaseVo<List<AuthTypeVo>>>
    }

    /**
     * One sign-in type the server offers, e.g. "passwd" or "code".
     */
    data class AuthTypeVo(
        val type: String? = null,
    )

    class AuthTypeGet {
        @ApiName
        val api = API_NAME

        @Method
        val method = API_METHOD_GET

        @Version
        val version = VERSION_1
    }
}

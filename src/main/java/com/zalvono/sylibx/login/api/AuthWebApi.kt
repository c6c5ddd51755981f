package com.zalvono.sylibx.login.api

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
 * The sign-in API's calls that predate code sign-in (API version 6).
 */
object AuthWebApi {
    private const val API_NAME = "SYNO.API.Auth"
    private const val API_METHOD_LOGOUT = "logout"
    private const val VERSION_6 = 6

    /**
     * Ends the session [sessionName] for good.
     */
    fun logoutAsync(sessionName: String, connectionManager: ConnectionManager): Deferred<BaseVo<Void?>> {
        return connectionManager.createApiService(Services::class.java)
            .logoutAsync(connectionManager.getPath(API_NAME), AuthLogout(sessionName))
    }

    interface Services {
        @POST("webapi/{path}")
        fun logoutAsync(
            @Path("path") path: String,
            @Body body: AuthLogout,
        ): Deferred<BaseVo<Void?>>
    }

    class AuthLogout(
        @NoDoubleQuoteParam
        val session: String,
    ) {
        @ApiName
        val api = API_NAME

        @Method
        val method = API_METHOD_LOGOUT

        @Version
        val version = VERSION_6
    }
}

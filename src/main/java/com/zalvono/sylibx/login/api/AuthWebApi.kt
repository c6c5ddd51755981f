/*
 * Builds the version 6 login and logout requests of the sign-in API and sends them through a
 * Retrofit service that the ConnectionManager creates. Each call fills a request body whose
 * ApiName, Method and Version fields name the API, the method and the version. It posts that body
 * to webapi/<path>, where path is the ConnectionManager's path for the API. The result comes back
 * as a Deferred that is not awaited here, so callers await it and validate the BaseVo themselves.
 */
package com.zalvono.sylibx.login.api

import com.google.gson.annotations.SerializedName
import com.zalvono.sylib.syapi.webapi.vos.response.LoginResponseVo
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
    private const val API_METHOD_LOGIN = "login"
    private const val API_METHOD_LOGOUT = "logout"
    /**
     * Both login and logout go out as version 6, the same number WebApiLoginManager requires
     * before it offers to trust a device.
     */
    private const val VERSION_6 = 6

    /**
     * Password sign-in; [deviceId] is a device the server trusts from an earlier one-time code,
     * and [trustDevice] asks it to trust this one after the code.
     */
    fun loginAsync(
        connectionManager: ConnectionManager,
        account: String,
        password: String,
        session: String,
        deviceName: String,
        otpCode: String?,
        trustDevice: Boolean,
        deviceId: String?,
    ): Deferred<BaseVo<LoginResponseVo.SidVo>> {
        // When trustDevice is true, enable_device_token is sent as "yes"; otherwise it is left
        // null, since there is no explicit "no" value.
        return connectionManager.createApiService(Services::class.java).loginAsync(
            connectionManager.getPath(API_NAME),
            AuthLogin(account, password, session, deviceName, otpCode, if (trustDevice) "yes" else null, deviceId)
        )
    }

    /**
     * Ends the session [sessionName] for good.
     */
    fun logoutAsync(sessionName: String, connectionManager: ConnectionManager): Deferred<BaseVo<Void?>> {
        return connectionManager.createApiService(Services::class.java)
            .logoutAsync(connectionManager.getPath(API_NAME), AuthLogout(sessionName))
    }

    interface Services {
        @POST("webapi/{path}")
        fun loginAsync(
            @Path("path") path: String,
            @Body body: AuthLogin,
        ): Deferred<BaseVo<LoginResponseVo.SidVo>>

        @POST("webapi/{path}")
        fun logoutAsync(
            @Path("path") path: String,
            @Body body: AuthLogout,
        ): Deferred<BaseVo<Void?>>
    }

    /**
     * otpCode and deviceId may be null. WebApiLoginManager fills deviceId from the id it stored
     * earlier for this base URL and account.
     */
    class AuthLogin(
        @NoDoubleQuoteParam
        val account: String,
        @NoDoubleQuoteParam
        val passwd: String,
        @NoDoubleQuoteParam
        val session: String,
        @SerializedName("device_name")
        @NoDoubleQuoteParam
        val deviceName: String,
        @SerializedName("otp_code")
        @NoDoubleQuoteParam
        val otpCode: String?,
        @SerializedName("enable_device_token")
        @NoDoubleQuoteParam
        val enableDeviceToken: String?,
        @SerializedName("device_id")
        @NoDoubleQuoteParam
        val deviceId: String?,
    ) {
        @ApiName
        val api = API_NAME

        @Method
        val method = API_METHOD_LOGIN

        @Version
        val version = VERSION_6
    }

    /**
     * Carries only the session to end; no account or password is sent.
     */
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

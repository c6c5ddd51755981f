package com.zalvono.sylibx.login.interfaces

import com.zalvono.sylib.syapi.webapi.vos.ApiVo
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.throwable.WebApiException

/**
 * Receives the steps and the outcome of a sign-in run by the LoginManager.
 */
interface LoginHandler {
    /**
     * Called with the server's API list before authenticating; throw to refuse the server.
     */
    fun validateQueryAll(allAPIs: Map<String, ApiVo>, loginData: LoginData)

    /**
     * Called after a fresh (not resumed) authentication, before success is reported; throw to
     * fail the sign-in.
     */
    suspend fun validateAfterAuthenticated(connectionManager: ConnectionManager, loginData: LoginData)

    fun onLoginSuccess(authVo: AuthVo, loginData: LoginData)

    fun onLoginFail(exception: Exception, loginData: LoginData?)

    /**
     * The server asks for a one-time code; sign in again with [LoginData.otpCode] set.
     */
    fun onOtpError(exception: WebApiException, loginData: LoginData, isSupportTrustDevice: Boolean)

    /**
     * The server suggests connecting through [url] instead of the address the user entered.
     */
    fun onSuggestConn(authVo: AuthVo, loginData: LoginData, url: String)

    fun onLoginCancel()
}

@file:JvmName("LoginManagerBlocks")
// The flows below are LoginManager's own code kept outside its class: they call its protected
// members, which the JVM lets this package reach.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zalvono.sylibx.login

import android.content.Context
import android.util.Log
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor
import com.zalvono.sylibx.login.api.RedirectUriWebApi
import com.zalvono.sylibx.login.codeauth.AuthV7WebApi
import com.zalvono.sylibx.login.logout.RetryLogoutManager
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.util.ObjectProvider
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.EncryptedSharedPrefsCookiePersistor
import com.zalvono.sylibx.webapi.extension.require
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl

// What LoginManager calls outside its class: its cookie store, and the bodies of its coroutine
// flows (each run inside the coroutine LoginManager starts).

/**
 * The cookies of [loginManager]'s sign-ins, kept encrypted under its library cookie name (the
 * store RetryLogoutManager reads too).
 */
internal fun createCookiePersistor(context: Context, loginManager: LoginManager): CookiePersistor =
    EncryptedSharedPrefsCookiePersistor(context, loginManager.libCookieName)

/**
 * Queries the server of [loginData] again and resumes its session with the kept keys, then
 * reports success (or failure) through [loginManager].
 */
internal suspend fun resumeConnectionBlock(loginData: LoginData, loginManager: LoginManager) {
    try {
        loginManager.doQueryAll(loginData)
        loginManager.doResume(loginData)
    } catch (e: Exception) {
        loginManager.onLoginFail(e, loginData)
    }
}

/**
 * The user accepted the suggested address [url]: signs in again there and reports that sign-in;
 * if the address cannot be reached, the sign-in on the old address ([authVo]) is reported instead.
 */
internal suspend fun acceptSuggestConnBlock(
    loginData: LoginData,
    url: String,
    loginManager: LoginManager,
    authVo: AuthVo,
) {
    val suggested = loginData.copy(userInputAddress = url, baseUrl = null)
    try {
        loginManager.doQueryAll(suggested)
    } catch (e: Exception) {
        Log.w(LoginManager.TAG, "Suggested address not reachable, keep the old one", e)
        loginManager.doLoginFinish(authVo, loginData)
        return
    }
    loginManager.doResume(suggested)
}

/**
 * The user kept the address: finishes the sign-in already made on [conn].
 */
internal suspend fun denySuggestConnBlock(
    loginManager: LoginManager,
    conn: ConnectionManager,
    loginData: LoginData,
    authVo: AuthVo,
) {
    loginManager.tryRegisterAmfa(conn, loginData)
    withContext(ObjectProvider.provideMainDispatcher()) {
        loginManager.doLoginFinish(authVo, loginData)
    }
}

/**
 * Logs out (or suspends) the session of [loginData], then calls the logout callbacks; a failed
 * logout is kept to be retried later.
 */
internal suspend fun logoutInternalBlock(
    connectionManager: ConnectionManager,
    loginData: LoginData,
    isSuspend: Boolean,
    webApiLoginManager: WebApiLoginManager,
    sessionName: String,
    loginManager: LoginManager,
    baseUrl: HttpUrl,
) {
    try {
        withContext(ObjectProvider.provideIODispatcher()) {
            connectionManager.checkAndQueryAllAsync()
            if (isSuspend) {
                connectionManager.validate(AuthV7WebApi.suspendAsync(connectionManager, sessionName).await())
            } else {
                webApiLoginManager.logout(sessionName)
            }
        }
        loginManager.onLogoutSuccess(loginData)
    } catch (e: Exception) {
        // Only a logout is retried: a later logout would end what a suspend keeps.
        if (!isSuspend) {
            RetryLogoutManager.retryLogoutLater(loginManager.context, loginData)
        }
        loginManager.onLogoutFail(e, loginData)
    } finally {
        loginManager.onLogoutFinish(loginData)
    }
}

/**
 * Asks the server whether it offers code (OAuth) sign-in for [redirectUri] and sets the flags: a
 * server with the redirect-URI API has web login (DSM 7); it offers OAuth on this port when it
 * accepts the redirect URI.
 */
internal suspend fun isSupportWebLoginBlock(
    connectionManager: ConnectionManager,
    loginManager: LoginManager,
    redirectUri: String,
    supportWebLogin: Ref.BooleanRef,
    supportOAuth: Ref.BooleanRef,
) {
    if (!connectionManager.containApi(RedirectUriWebApi.API_NAME)) {
        return
    }
    supportWebLogin.element = true
    val clientId = SynoLoginUtil.getAuthClientId(loginManager.context)
    supportOAuth.element = RedirectUriWebApi.checkAsync(connectionManager, redirectUri, clientId).await().success
}

/**
 * Completes a code sign-in with [code] and the server key [rs] on [conn], then hands on a
 * suggested address or reports the sign-in.
 */
internal suspend fun internalDoCodeAuthBlock(
    conn: ConnectionManager,
    address: String,
    accountFromCode: String,
    isHttps: Boolean,
    loginManager: LoginManager,
    code: String,
    rs: String,
    baseUrl: HttpUrl,
) {
    conn.checkAndQueryAllAsync()
    val (authVo, noise) = loginManager.codeAuthHelper.require().codeAuth(conn, code, rs)
    val loginData = LoginData(address, accountFromCode, isHttps, baseUrl = baseUrl, noise = noise)
    if (!loginManager.hasSuggestConn(conn, authVo, loginData)) {
        denySuggestConnBlock(loginManager, conn, loginData, authVo)
    }
}

/**
 * Hands the suggested address to the sign-in handler (on the main thread).
 */
internal fun hasSuggestConnBlock(
    loginManager: LoginManager,
    authVo: AuthVo,
    loginData: LoginData,
    changedAddress: String,
) {
    loginManager.doSuggestConn(authVo, loginData, changedAddress)
}

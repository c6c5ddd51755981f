@file:JvmName("LoginManagerBlocks")

package com.zalvono.sylibx.login

import android.content.Context
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.EncryptedSharedPrefsCookiePersistor
import kotlin.jvm.internal.Ref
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
    TODO("GAPS §2")
}

/**
 * The user accepted the suggested address [url]: signs in again there and reports that sign-in;
 * if it fails, the sign-in on the old address ([authVo]) is reported instead.
 */
internal suspend fun acceptSuggestConnBlock(
    loginData: LoginData,
    url: String,
    loginManager: LoginManager,
    authVo: AuthVo,
) {
    TODO("GAPS §2")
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
    TODO("GAPS §2")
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
    TODO("GAPS §2")
}

/**
 * Asks the server whether it offers code (OAuth) sign-in for [redirectUri] and sets the flags.
 */
internal suspend fun isSupportWebLoginBlock(
    connectionManager: ConnectionManager,
    loginManager: LoginManager,
    redirectUri: String,
    supportWebLogin: Ref.BooleanRef,
    supportOAuth: Ref.BooleanRef,
) {
    TODO("GAPS §2")
}

/**
 * Completes a code sign-in with [code] and the server key [rs] on [conn], then reports it.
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
    TODO("GAPS §2")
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

package com.zalvono.sylibx.login

import android.content.Context
import com.zalvono.sylibx.login.api.AuthWebApi
import com.zalvono.sylibx.login.codeauth.AuthV7WebApi
import com.zalvono.sylibx.login.codeauth.NoiseData
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.webapi.ConnectionManager

/**
 * The sign-in web-API calls against one server ([connectionManager]).
 */
class WebApiLoginManager(
    private val context: Context,
    val connectionManager: ConnectionManager,
) {
    companion object {
        private const val API_AUTH = "SYNO.API.Auth"

        /**
         * The first sign-in API version that can remember a device after a one-time code.
         */
        private const val MIN_VERSION_TRUST_DEVICE = 6
    }

    /**
     * Whether the server can remember this device after a one-time code, so it asks for none
     * the next time.
     */
    val isSupportTrustDevice: Boolean
        get() = connectionManager.containApi(API_AUTH) &&
            connectionManager.getApi(API_AUTH).maxVersion >= MIN_VERSION_TRUST_DEVICE

    /**
     * Password sign-in (DSM 6 style), with a one-time code when the server asks for one.
     */
    suspend fun auth(
        account: String,
        password: String,
        session: String,
        deviceName: String,
        otpCode: String?,
        trustDevice: Boolean,
    ): AuthVo = TODO("GAPS §2")

    /**
     * Resumes a session with the keys of an earlier code or password sign-in (Noise KK).
     */
    suspend fun auth(account: String, session: String, noise: NoiseData): AuthV7WebApi.ResumeVo =
        TODO("GAPS §2")

    /**
     * Password sign-in over a Noise IK handshake towards the server key [rs], reusing the keys in
     * [noise] when given. Returns the session and the keys to resume it later.
     */
    suspend fun auth(
        account: String,
        password: String,
        noise: NoiseData?,
        rs: String,
        session: String,
    ): Pair<AuthVo, NoiseData>? = TODO("GAPS §2")

    /**
     * Ends the session [session] for good.
     */
    suspend fun logout(session: String) {
        val vo = AuthWebApi.logoutAsync(session, connectionManager).await()
        connectionManager.validate(vo)
    }
}

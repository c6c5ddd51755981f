package com.zalvono.sylibx.login

import android.content.Context
import com.zalvono.sylib.syhttp3.util.CgiEncryption
import com.zalvono.sylibx.login.api.AuthWebApi
import com.zalvono.sylibx.login.api.EncryptionWebApi
import com.zalvono.sylibx.login.codeauth.AuthV7WebApi
import com.zalvono.sylibx.login.codeauth.CodeAuthHelper
import com.zalvono.sylibx.login.codeauth.NoiseData
import com.zalvono.sylibx.login.codeauth.NoiseHelper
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

        /**
         * The device ids the servers gave for trusted devices, keyed by base URL and account.
         */
        private const val PREFS_TRUSTED_DEVICE = "sylibx_login_trusted_device"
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
    ): AuthVo {
        val prefs = context.getSharedPreferences(PREFS_TRUSTED_DEVICE, Context.MODE_PRIVATE)
        val key = "${connectionManager.baseUrl}|$account"
        val vo = AuthWebApi.loginAsync(connectionManager, account, password, session, deviceName, otpCode,
            trustDevice, prefs.getString(key, null)).await()
        connectionManager.validate(vo)
        val sidVo = vo.data
        if (trustDevice && sidVo.did != null) {
            prefs.edit().putString(key, sidVo.did).apply()
        }
        return AuthVo.from(sidVo)
    }

    /**
     * Resumes a session with the keys of an earlier code or password sign-in (Noise KK).
     */
    suspend fun auth(account: String, session: String, noise: NoiseData): AuthV7WebApi.ResumeVo =
        CodeAuthHelper.resumeSession(connectionManager, noise, account, session)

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
    ): Pair<AuthVo, NoiseData>? {
        val noiseHelper = if (noise != null) NoiseHelper().init(noise.copy(rs = rs), true) else NoiseHelper().init(rs)
        val infoVo = EncryptionWebApi.getInfoAsync(connectionManager).await()
        connectionManager.validate(infoVo)
        val info = infoVo.data
        val cgiEncryption = CgiEncryption(info.publicKey, info.cipherKey, info.cipherToken, info.serverTime)
        val vo = AuthV7WebApi.authAsync(connectionManager, cgiEncryption, account, password, noiseHelper.write(), session)
            .await()
        connectionManager.validate(vo)
        noiseHelper.read(vo.data.ikMessage ?: return null)
        val noiseData = NoiseData(noiseHelper.publicKeyString, noiseHelper.privateKeyString, rs, vo.data.deviceId)
        return Pair(vo.data.toAuthVo(), noiseData)
    }

    /**
     * Ends the session [session] for good.
     */
    suspend fun logout(session: String) {
        val vo = AuthWebApi.logoutAsync(session, connectionManager).await()
        connectionManager.validate(vo)
    }
}

package com.zalvono.sylibx.login.codeauth

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.activity.result.ActivityResultLauncher
import androidx.annotation.VisibleForTesting
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.util.AddressUtil
import com.zalvono.sylibx.login.util.CustomTabBrowserMatcher
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.interfaces.LogInterface
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration

/**
 * This class is used to handle the authorization flow of DSM 7.
 * Call [requestAuthorization] to request authorization to DSM.
 * Call [codeAuth] to submit and complete a code.
 */
class CodeAuthHelper(
    private val context: Context,
    val codeAuthConfig: CodeAuthConfig,
    private var codeVerifier: String? = null
) : LogInterface {

    private val authService: AuthorizationService = createAuthorizationService(context)
    lateinit var noiseHelper: NoiseHelper

    /**
     * Request authorization to DSM.
     * Pass the result to [codeAuth] if the authorization is complete in this app.
     * Or call [parseAccountFromCode] if the authorization is completed in other app
     * to parse the account from the code.
     */
    fun requestAuthorization(fragment: Fragment) {
        val intent = getRequestAuthorizationIntent()
        fragment.startActivityForResult(intent, REQUEST_CODE)
    }

    /**
     * Request authorization to DSM.
     * Pass the result to [codeAuth] if the authorization is complete in this app.
     * Or call [parseAccountFromCode] if the authorization is completed in other app
     * to parse the account from the code.
     */
    fun requestAuthorization(launcher: ActivityResultLauncher<Intent>) {
        val intent = getRequestAuthorizationIntent()
        launcher.launch(intent)
    }

    private fun getRequestAuthorizationIntent(): Intent {
        val serviceConfiguration = AuthorizationServiceConfiguration(codeAuthConfig.endPointUri, Uri.EMPTY)
        val builder = AuthorizationRequest.Builder(
            serviceConfiguration,
            codeAuthConfig.clientId,
            "code",
            Uri.parse(codeAuthConfig.redirectUri)
        )
        val authRequest = builder.build()

        // Kept so sendCodeAuthWebApi can send it with the code. A new request replaces any
        // verifier passed to the constructor, so codeAuth must use the code from the latest
        // request made on this instance.
        codeVerifier = authRequest.codeVerifier

        val isWebViewAvailable = CustomTabBrowserMatcher.isCustomTabsIntentAvailable(context)
        val isLoginWithWebView = SynoLoginUtil.isLoginWithWebView(context)
        val isIpAddress = AddressUtil.isIpAddress(codeAuthConfig.baseUrl.host)
        var intent: Intent? = null
        // Custom tabs are used unless WebView login is enabled and the address is an IP or custom tabs are unavailable.
        if (!isLoginWithWebView || !isIpAddress && isWebViewAvailable) {
            // A missing custom tab activity is swallowed here so the WebView fallback below can
            // still run.
            try {
                intent = authService.getAuthorizationRequestIntent(authRequest, getCustomTabsIntent())
            } catch (ignore: ActivityNotFoundException) {
            }
        }
        if (intent == null) {
            // With WebView login off there is no fallback, so the failure is raised to the caller.
            if (!isLoginWithWebView) {
                throw ActivityNotFoundException("customTabsIntent is unavailable.")
            }
            val webViewAuthorizationRequestIntent = createWebViewAuthorizationRequestIntent(authRequest)
            // Wrapping the WebView intent this way routes its result back through the same AppAuth
            // path as a custom tab.
            intent = AuthorizationManagementActivity.createStartForResultIntent(
                context,
                authRequest,
                webViewAuthorizationRequestIntent
            )
        }
        return intent
    }

    private fun createWebViewAuthorizationRequestIntent(authRequest: AuthorizationRequest): Intent {
        val intent = Intent(ACTION_LOGIN_WEBVIEW)
        // Limiting the intent to this app's package keeps the authorization URI and extras from
        // being delivered to another app.
        intent.setPackage(context.packageName)
        intent.data = authRequest.toUri()
        intent.putExtra(KEY_OTP_URL, codeAuthConfig.otpUrl)
        intent.putExtra(KEY_USER_INPUT_ADDRESS, codeAuthConfig.address)
        return intent
    }

    private fun getCustomTabsIntent(): CustomTabsIntent {
        val builder = authService.createCustomTabsIntentBuilder(codeAuthConfig.endPointUri)
        builder.setShowTitle(true)
        return builder.build()
    }

    /**
     * Destroy AuthorizationService.
     */
    fun destroy() {
        authService.dispose()
    }

    /**
     * Submit a code to complete the authorization.
     * @param connectionManager An instance of ConnectionManager with baseURl of DSM.
     * @param code The code returned after the authorization.
     * @param rs The remote key used to initialize the noise helper.
     * @return A pair of AuthVo and NoiseData.
     * NoiseData includes public key, secret key, rs and did generated in the authorization.
     * It's used for [resumeSession].
     */
    suspend fun codeAuth(connectionManager: ConnectionManager, code: String, rs: String): Pair<AuthVo, NoiseData> {
        // Sets noiseHelper for this call. getIKMessage reads the lateinit field, so this has to
        // run first.
        initNoiseHelper(rs)
        return doCodeAuth(connectionManager, code, rs)
    }

    /**
     * Code auth with existing NoiseData.
     */
    suspend fun codeAuthWithExistingNoise(
        connectionManager: ConnectionManager,
        code: String,
        noise: NoiseData
    ): Pair<AuthVo, NoiseData> {
        initNoiseHelper(noise)
        return doCodeAuth(connectionManager, code, noise.rs, noise.did)
    }

    private suspend fun doCodeAuth(
        connectionManager: ConnectionManager,
        code: String,
        rs: String,
        did: String? = null
    ): Pair<AuthVo, NoiseData> {
        // The handshake message is written before the request because it is sent with the code.
        val ikMessage = getIKMessage()
        val authVo = sendCodeAuthWebApi(connectionManager, code, ikMessage, did)
        // A response without ikMessage is treated as a failed exchange, even after validate has
        // passed.
        if (authVo.ikMessage == null) {
            throw NullPointerException("ikMessage is null")
        }
        return Pair(
            authVo.toAuthVo(),
            getNoiseData(rs, authVo.deviceId.orEmpty())
        )
    }

    private fun initNoiseHelper(rs: String) {
        this.noiseHelper = NoiseHelper().init(rs)
    }

    private fun initNoiseHelper(noise: NoiseData) {
        this.noiseHelper = NoiseHelper().init(noise, true)
    }

    private fun getIKMessage(): String {
        return noiseHelper.write()
    }

    private fun getNoiseData(rs: String, did: String): NoiseData {
        val pk = noiseHelper.publicKeyString
        val sk = noiseHelper.privateKeyString
        return NoiseData(
            pk,
            sk,
            rs,
            did
        )
    }

    private suspend fun sendCodeAuthWebApi(
        connectionManager: ConnectionManager,
        code: String,
        ikMessage: String,
        did: String? = null
    ): AuthV7WebApi.AuthV7Vo {
        // Fails when no authorization was requested and no verifier was passed to the constructor.
        val verifier = codeVerifier ?: throw IllegalArgumentException("No verifier")
        val vo = AuthV7WebApi.authAsync(connectionManager, code, verifier, ikMessage, codeAuthConfig.session, did).await()
        // Checked before reading data, so a failed call throws instead of returning empty data.
        connectionManager.validate(vo)
        return vo.data
    }

    @VisibleForTesting
    suspend fun testSendCodeAuthWebApi(
        connectionManager: ConnectionManager,
        code: String,
        ikMessage: String
    ): AuthV7WebApi.AuthV7Vo = sendCodeAuthWebApi(connectionManager, code, ikMessage)

    private fun createAuthorizationService(context: Context): AuthorizationService {
        val builder = AppAuthConfiguration.Builder()
        builder.setBrowserMatcher(CustomTabBrowserMatcher(context))
        val appAuthConfiguration = builder.build()
        return AuthorizationService(context, appAuthConfiguration)
    }

    /**
     * Parse the account used in the code auth.
     * If the your authorization is complete in other app and then back to your app with a code,
     * call this method to parse the account from the code.
     * @param code The code returned after the authorization.
     * @return The account used in the code auth.
     */
    fun parseAccountFromCode(code: String): String? {
        // The code is expected as three dot-separated segments, with the JSON claims in the middle
        // one.
        val segments = code.split(".")
        if (segments.size != EXPECT_SEGMENT_SIZE) return null

        try {
            val payload = segments[1]
            // The payload is URL-safe Base64 without line breaks, so it is decoded with the
            // matching flags.
            val jsonData = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP)
            val authCodeVo = Gson().fromJson(String(jsonData, Charsets.UTF_8), AuthCodeVo::class.java)
            return authCodeVo.sub
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    data class AuthCodeVo(
        var aud: String? = null,
        var challenge: String? = null,
        var exp: Int = 0,
        var iat: Int = 0,
        var iss: String? = null,
        var sub: String? = null
    )

    companion object {

        /**
         * Result code used when the request is started from a Fragment.
         */
        const val REQUEST_CODE = 100

        const val KEY_QUERY_PARAMETER_CODE = "code"
        const val KEY_QUERY_PARAMETER_REMOTE_KEY = "rs"
        const val KEY_OTP_URL = "otp_url"
        const val KEY_USER_INPUT_ADDRESS = "user_input_address"
        const val ACTION_LOGIN_WEBVIEW = "com.zalvono.sylibx.login.WebView"

        private const val EXPECT_SEGMENT_SIZE = 3

        /**
         * Use the result of [codeAuth] to resume session.
         */
        suspend fun resumeSession(
            connectionManager: ConnectionManager,
            noise: NoiseData,
            account: String,
            session: String
        ): AuthV7WebApi.ResumeVo {
            // Unlike codeAuthWithExistingNoise, the helper is initialized without the true flag.
            val noiseHelper = NoiseHelper().init(noise)
            val kkMessage = noiseHelper.write()
            val vo = AuthV7WebApi.resumeAsync(
                connectionManager,
                kkMessage,
                account,
                session,
                noise.did
            ).await()
            connectionManager.validate(vo)
            return vo.data
        }
    }
}

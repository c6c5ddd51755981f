/*
 * Drives login and logout against a server: createNewConnection probes candidate URLs through
 * QueryAllUtil, builds a ConnectionManager holding the discovered API map, then authenticates with
 * a password or stored noise data and reports the result through the optional LoginHandler. Web
 * login is a separate path: checkSupportWebLogin probes the server and may create a
 * CodeAuthHelper, launchWebLogin starts authorization with it, and doCodeAuth consumes the
 * returned URI. Steps share state: doQueryAll must set webApiLoginManager before doAuth or
 * doResume, checkSupportWebLogin must set codeAuthHelper before doCodeAuth, and one lazily built
 * cookie jar serves the connections this class creates. Work runs in the supplied scope;
 * cancelLogin and non-cancellation failures cancel its children and shut QueryAllUtil down, while
 * destroy cancels the scope itself.
 */
package com.zalvono.sylibx.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.annotation.VisibleForTesting
import com.franmontiel.persistentcookiejar.ClearableCookieJar
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor
import com.zalvono.sylib.syapi.webapi.vos.ApiVo
import com.zalvono.sylibx.login.api.AuthTypeApi
import com.zalvono.sylibx.login.api.RedirectUriWebApi
import com.zalvono.sylibx.login.api.SuggestConnWebApi
import com.zalvono.sylibx.login.codeauth.CodeAuthConfig
import com.zalvono.sylibx.login.codeauth.CodeAuthHelper
import com.zalvono.sylibx.login.codeauth.NoiseData
import com.zalvono.sylibx.login.interfaces.AmfaRegisterable
import com.zalvono.sylibx.login.interfaces.LoginHandler
import com.zalvono.sylibx.login.interfaces.Loginable
import com.zalvono.sylibx.login.interfaces.LogoutHandler
import com.zalvono.sylibx.login.interfaces.Logoutable
import com.zalvono.sylibx.login.interfaces.WebLoginHandler
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.ConnectionInfoProvider
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.throwable.BeeNotSupportException
import com.zalvono.sylibx.login.throwable.LoginRevokedException
import com.zalvono.sylibx.login.util.AddressUtil
import com.zalvono.sylibx.login.util.ObjectProvider
import com.zalvono.sylibx.login.util.QueryAllUtil
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.EncryptedSharedPrefsCookiePersistor
import com.zalvono.sylibx.webapi.extension.require
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Open so subclasses can override the protected hooks; each handler is optional, and its callbacks
 * are skipped when it is null.
 */
open class LoginManager(context: Context,
                        protected val coroutineScope: CoroutineScope,
                        private val loginHandler: LoginHandler? = null,
                        private val logoutHandler: LogoutHandler? = null,
                        private val webLoginHandler: WebLoginHandler? = null,) : Loginable, Logoutable {
    /**
     * Keeps the application context instead of the caller's, so a long-lived manager does not hold
     * on to an Activity.
     */
    internal val context = context.applicationContext
    /**
     * Assigned only by onQueryAllSuccess; auth throws IllegalStateException while it is null.
     */
    protected var webApiLoginManager: WebApiLoginManager? = null
        private set
    /**
     * Assigned only when checkSupportWebLogin finds OAuth support; while it is null,
     * launchWebLogin does nothing and doCodeAuthInternal throws.
     */
    internal var codeAuthHelper: CodeAuthHelper? = null

    companion object {
        internal val TAG: String = LoginManager::class.java.simpleName

        private const val KEY_COOKIE_SSID = "_SSID"
        /**
         * Process-wide and shared by every instance; when it is null, tryRegisterAmfa registers
         * nothing.
         */
        internal var amfaHelper: AmfaRegisterable? = null
        /**
         * Process-wide hook, read only by the password path of first-time-install auth.
         */
        private var noiseDataGetter: ((connInfo: ConnectionInfoProvider) -> NoiseData?)? = null

        fun initAmfaComponent(amfaRegisterable: AmfaRegisterable) {
            amfaHelper = amfaRegisterable
        }

        fun bindWithSwitchAccount(noiseDataGetter: ((ConnectionInfoProvider) -> NoiseData?)?) {
            // allow null
            this.noiseDataGetter = noiseDataGetter
        }

        /**
         * Yields null both when no getter is bound and when the getter itself returns null.
         */
        internal fun getNoiseDataFromSwitchAccount(connInfo: ConnectionInfoProvider): NoiseData? {
            return noiseDataGetter?.invoke(connInfo)
        }
    }

    internal val libCookieName = "cookie-loginmanager"

    /**
     * Base version supplies no OTP URL; the value only goes into the CodeAuthConfig built in
     * checkSupportWebLogin.
     */
    protected open fun getOtpUrl(): String? {
        return null
    }

    /**
     * Built on first access; the first-time-install password path reads the _SSID cookie from it,
     * and copyCookie copies everything it holds.
     */
    protected val cookiePersistor: CookiePersistor by lazy {
        createCookiePersistor(context, this)
    }

    /**
     * The jar is cleared before each new connection in testPortAndQueryAllForUrls,
     * doCodeAuthInternal and both first-time-install paths, so a new session starts without
     * cookies from the previous one.
     */
    protected val libCookieJar: ClearableCookieJar by lazy {
        PersistentCookieJar(SetCookieCache(), cookiePersistor)
    }

    /**
     * Query-all and auth run in one coroutine. ensureActive stops before auth if the job was
     * cancelled during probing; the resulting CancellationException reaches onLoginFail, which
     * reports a cancel, not a failure.
     */
    override fun createNewConnection(loginData: LoginData) {
        coroutineScope.launch {
            try {
                doQueryAll(loginData)
                ensureActive()

                doAuth(loginData)
            } catch (e: Exception) {
                onLoginFail(e, loginData)
            }
        }
    }

    /**
     * Resume skips probing, so it relies on state the resume block sets up itself.
     */
    fun resumeConnection(loginData: LoginData) {
        coroutineScope.launch {
            resumeConnectionBlock(loginData, this@LoginManager)
        }
    }

    /**
     * A server exposing the Bee-only API is rejected when this app is not set up to support it,
     * before the handler gets its own veto. Anything thrown here aborts the login before a
     * connection is built.
     */
    @Throws(BeeNotSupportException::class)
    protected open fun doValidateQueryAll(allAPIs: Map<String, ApiVo>, loginData: LoginData) {
        if (!SynoLoginUtil.isSupportBeeStation(context) && allAPIs.containsKey(BeeNotSupportException.BEE_UNIQUE_API_NAME)) {
            throw BeeNotSupportException()
        }
        loginHandler?.validateQueryAll(allAPIs, loginData)
    }

    @Throws(BeeNotSupportException::class)
    protected open suspend fun doQueryAll(loginData: LoginData) {
        val urlList = SynoLoginUtil.getPossibleUrlList(context, loginData.userInputAddress, loginData.isHttps)
        testPortAndQueryAllForUrls(loginData, urlList)
    }

    @Throws(BeeNotSupportException::class)
    internal suspend fun testPortAndQueryAllForUrls(loginData: LoginData, urlList: List<URL>) {
        val account = loginData.account
        val userInputAddress = loginData.userInputAddress
        try {
            val pair = QueryAllUtil.testPortAndQueryAll(context, userInputAddress, urlList)
            val baseUrl = pair.first.baseUrl
            val allAPIs = pair.second
            loginData.baseUrl = baseUrl
            doValidateQueryAll(allAPIs, loginData)
            libCookieJar.clear()
            val conn = createConnectionManager(baseUrl, account, userInputAddress, libCookieJar)
            conn.setWebApiInfo(allAPIs)
            conn.saveWebApiInfoToCache()
            onQueryAllSuccess(conn, allAPIs)
        } catch (e: Exception) {
            // If probing fails before any baseUrl was recorded, the first candidate becomes the
            // fallback so failure handlers still see an address; the exception is then rethrown.
            if (loginData.baseUrl == null && !urlList.isNullOrEmpty()) {
                loginData.baseUrl = urlList[0].toHttpUrlOrNull()
            }
            throw e
        }

    }

    /**
     * An override that does not call super leaves webApiLoginManager null, because its setter is
     * private, and auth will then throw.
     */
    protected open fun onQueryAllSuccess(connectionManager: ConnectionManager, allAPIs: Map<String, ApiVo>) {
        webApiLoginManager = WebApiLoginManager(context, connectionManager)
    }

    /**
     * The cookie jar defaults to null, but every caller in this class passes one.
     */
    protected open fun createConnectionManager(baseUrl: HttpUrl, account: String, userInputAddress: String,
                                               cookieJar: ClearableCookieJar? = null): ConnectionManager {
        return ConnectionManager(context, baseUrl, account, userInputAddress, cookieJar)
    }

    protected open suspend fun doAuth(loginData: LoginData) {
        auth(loginData, false)
    }

    /**
     * Resume differs from doAuth only in skipping the handler's post-auth validation and AMFA
     * registration.
     */
    protected open suspend fun doResume(loginData: LoginData) {
        auth(loginData, true)
    }

    /**
     * A password takes precedence over noise data. Noise auth returns only a session, so its
     * AuthVo is built from that sid plus the noise's did. With neither credential,
     * IllegalArgumentException goes through the generic catch to onLoginFail.
     */
    private suspend fun auth(loginData: LoginData, isResume: Boolean) {
        // This check sits outside the try, so the exception reaches the caller; in
        // createNewConnection, its catch reports it through onLoginFail.
        val webApiLoginManager = webApiLoginManager ?: throw IllegalStateException("webApiLoginManager" +
                " should not be null, ensure doQueryAll() is called first.")
        try {
            val password = loginData.password
            val noiseData = loginData.noise
            val authVo: AuthVo = if (password != null) {
                webApiLoginManager.auth(
                    loginData.account, password,
                    SynoLoginUtil.getAuthSessionName(context),
                    SynoLoginUtil.getAuthDeviceName(context),
                    loginData.otpCode,
                    loginData.isTrustDevice
                )
            } else if (noiseData != null) {
                val resumeVo = webApiLoginManager.auth(loginData.account,
                    SynoLoginUtil.getAuthSessionName(context),
                    noiseData)
                AuthVo(resumeVo.sid, noiseData.did)
            } else {
                throw IllegalArgumentException("loginData is not recoverable")
            }
            val conn = webApiLoginManager.connectionManager
            // Only fresh logins run the handler's validation. AMFA registration runs whenever
            // loginData carries noise data, even if the password was the credential actually used.
            if (!isResume) {
                loginHandler?.validateAfterAuthenticated(conn, loginData)
                if (noiseData != null) {
                    tryRegisterAmfa(conn, loginData)
                }
            }
            doLoginFinish(authVo, loginData)
        } catch (e: WebApiException) {
            // OTP errors are not failures: the handler is told whether trusted devices are
            // supported so it can ask for a code, and the scope's children are cancelled.
            // onLoginFail is not called on this path.
            if (e.webApiErrorCode.isOtpError) {
                loginHandler?.onOtpError(e, loginData, webApiLoginManager.isSupportTrustDevice)
                shutDownJob()
            } else if (e.webApiErrorCode == WebApiErrorCode.WEBAPI_AUTH_ERR_INVALID && loginData.password == null) {
                // without a password, an invalid auth means the stored noise was revoked
                onLoginFail(LoginRevokedException(), loginData)
                return
            } else {
                onLoginFail(e, loginData)
            }
            return
        } catch (e: Exception) {
            onLoginFail(e, loginData)
            return
        }
    }

    /**
     * Throws IllegalArgumentException when baseUrl is null or the account is empty; called inside
     * auth's try, so the generic catch turns it into onLoginFail.
     */
    protected open fun doLoginFinish(authVo: AuthVo, loginData: LoginData) {
        if (loginData.baseUrl == null || TextUtils.isEmpty(loginData.account)) {
            throw IllegalArgumentException("LoginData is null")
        }
        loginHandler?.onLoginSuccess(authVo, loginData)
    }

    internal fun doSuggestConn(authVo: AuthVo, loginData: LoginData, changedAddress: String) {
        loginHandler?.onSuggestConn(authVo, loginData, changedAddress)
    }

    /**
     * Both QueryAllUtil's cancellation and coroutine cancellation map to onLoginCancel without a
     * shutdown. Other errors first cancel the scope's children and stop QueryAllUtil, then reach
     * the handler.
     */
    protected open fun onLoginFail(e: Exception, loginData: LoginData?) {
        if (e is QueryAllUtil.QueryAllCancellationException || e is CancellationException) {
            onLoginCancel()
        } else {
            shutDownJob()
            loginHandler?.onLoginFail(e, loginData)
        }
    }

    fun acceptSuggestConn(authVo: AuthVo, loginData: LoginData, url: String) {
        coroutineScope.launch {
            acceptSuggestConnBlock(loginData, url, this@LoginManager, authVo)
        }
    }

    /**
     * The connection reuses libCookieJar without clearing it. baseUrl!! throws when baseUrl is
     * null, but it is inside the try, so the error is logged and reported through onLoginFail.
     */
    fun denySuggestConn(authVo: AuthVo, loginData: LoginData) {
        coroutineScope.launch {
            try {
                val conn = createConnectionManager(
                    loginData.baseUrl!!,
                    loginData.account,
                    loginData.userInputAddress,
                    libCookieJar)
                withContext(ObjectProvider.provideIODispatcher()) {
                    denySuggestConnBlock(this@LoginManager, conn, loginData, authVo)
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                onLoginFail(e, loginData)
            }
        }
    }

    /**
     * The cancel callback fires even when no login was in progress.
     */
    override fun cancelLogin() {
        shutDownJob()
        onLoginCancel()
    }

    /**
     * cancelChildren leaves the scope active, so later calls can still launch into it; destroy is
     * what cancels the scope.
     */
    private fun shutDownJob() {
        coroutineScope.coroutineContext.cancelChildren()
        QueryAllUtil.shutdown()
    }

    protected open fun onLoginCancel() {
        loginHandler?.onLoginCancel()
    }

    override fun logout(loginData: LoginData, clearableCookieJar: ClearableCookieJar) {
        logoutInternal(loginData, clearableCookieJar)
    }

    override fun suspend(loginData: LoginData, clearableCookieJar: ClearableCookieJar) {
        logoutInternal(loginData, clearableCookieJar, true)
    }

    /**
     * Returns without any callback when loginData has no baseUrl. The connection uses the caller's
     * cookie jar, not libCookieJar, and is built on the calling thread; only logoutInternalBlock
     * runs in the coroutine. isSuspend is the only difference between logout and suspend.
     */
    private fun logoutInternal(
                               loginData: LoginData,
                               clearableCookieJar: ClearableCookieJar,
                               isSuspend: Boolean = false) {
        val baseUrl = loginData.baseUrl ?: return
        val connectionManager = createConnectionManager(
            baseUrl, loginData.account, loginData.userInputAddress, clearableCookieJar)
        val loginManager = getWebApiLoginManager(connectionManager)
        val sessionName = SynoLoginUtil.getAuthSessionName(context)
        coroutineScope.launch {
            logoutInternalBlock(
                connectionManager, loginData, isSuspend, loginManager, sessionName,
                this@LoginManager, baseUrl)
        }
    }

    /**
     * Each call builds a fresh instance and leaves the webApiLoginManager field untouched.
     */
    private fun getWebApiLoginManager(connectionManager: ConnectionManager) =
        WebApiLoginManager(context, connectionManager)

    protected open fun onLogoutSuccess(loginData: LoginData) {
        logoutHandler?.onLogoutSuccess(loginData)
    }

    /**
     * Empty hook for subclasses; nothing in this class calls it directly.
     */
    protected open fun onLogoutFinish(loginData: LoginData) {
    }

    protected open fun onLogoutFail(exception: Exception, loginData: LoginData) {
        logoutHandler?.onLogoutFail(exception, loginData)
    }

    /**
     * Returns the Job so the caller can cancel it; each ensureActive stops work before later
     * network steps and callbacks. This path never clears libCookieJar or sets webApiLoginManager;
     * it uses the probed connection directly. With no redirect URI, both flags stay false and no
     * CodeAuthHelper is created.
     */
    fun checkSupportWebLogin(loginData: LoginData): Job {
        return coroutineScope.launch {
            val urlList = SynoLoginUtil.getPossibleUrlList(context, loginData.userInputAddress, loginData.isHttps)
            try {
                val pair = QueryAllUtil.testPortAndQueryAll(context, loginData.userInputAddress, urlList)
                ensureActive()
                val conn = pair.first
                val allAPIs = pair.second
                val baseUrl = conn.baseUrl
                loginData.baseUrl = baseUrl
                doValidateQueryAll(allAPIs, loginData)
                ensureActive()
                val redirectUri = SynoLoginUtil.getRedirectUri(context)
                var supportOAuth = false
                var supportWebLogin = false
                if (redirectUri != null) {
                    val result = isSupportWebLogin(conn, redirectUri)
                    supportOAuth = result.first
                    supportWebLogin = result.second
                }
                ensureActive()
                if (supportOAuth) {
                    redirectUri?.let {
                        val destApi = SynoLoginUtil.parseRealUrl(baseUrl)
                        // Replaces any earlier helper only when OAuth is supported; otherwise the
                        // previous helper, if any, stays in place.
                        codeAuthHelper = CodeAuthHelper(context, CodeAuthConfig(
                            loginData.userInputAddress,
                            baseUrl,
                            destApi,
                            SynoLoginUtil.getAuthClientId(context),
                            redirectUri,
                            SynoLoginUtil.getAuthSessionName(context),
                            loginData.account,
                            getOtpUrl(),
                            allAPIs.containsKey("SYNO.Auth.RescueEmail")
                        ))
                    }
                }
                webLoginHandler?.onCheckWebLoginSuccess(supportOAuth, supportWebLogin)
            } catch (e: Exception) {
                // Same first-candidate fallback as in testPortAndQueryAllForUrls; any error while
                // setting it is swallowed so the original failure still gets reported.
                if (loginData.baseUrl == null && !urlList.isNullOrEmpty()) {
                    try {
                        loginData.baseUrl = urlList[0].toHttpUrlOrNull()
                    } catch (ignore: Exception) {
                    }
                }
                onLoginFail(e, loginData)
            }
        }
    }

    /**
     * Returns (false, false) without network work when there is no web-login handler or it
     * declines. Note the order: the block receives supportWebLogin before supportOAuth, but the
     * pair is (OAuth, web login).
     */
    protected open suspend fun isSupportWebLogin(connectionManager: ConnectionManager,
                                                 redirectUri: String): Pair<Boolean, Boolean> {
        if (webLoginHandler == null ||
            !webLoginHandler.isSupportWebLogin(connectionManager)) {
            return Pair(false, false)
        }

        val supportOAuth = Ref.BooleanRef()
        val supportWebLogin = Ref.BooleanRef()
        withContext(ObjectProvider.provideIODispatcher()) {
            isSupportWebLoginBlock(
                connectionManager, this@LoginManager, redirectUri, supportWebLogin, supportOAuth)
        }
        return Pair(supportOAuth.element, supportWebLogin.element)
    }

    fun launchWebLogin(launcher: ActivityResultLauncher<Intent>) {
        codeAuthHelper?.requestAuthorization(launcher)
    }

    open fun doCodeAuth(uri: Uri?) {
        doCodeAuthInternal(uri)
    }

    open fun doCodeAuthForSynologyAccount(uri: Uri?, saAccount: String) {
        doCodeAuthInternal(uri, saAccount)
    }

    /**
     * A null URI is ignored silently. A missing code, missing rs or missing helper throws to the
     * caller right away instead of reaching onLoginFail. The account parsed from the code wins
     * over saAccount, and if both are null, IllegalStateException is thrown. Only the auth block
     * runs in the coroutine.
     */
    private fun doCodeAuthInternal(uri: Uri?, saAccount: String? = null) {
        if (uri == null) {
            return
        }
        val code = uri.getQueryParameter(CodeAuthHelper.KEY_QUERY_PARAMETER_CODE) ?: throw IllegalArgumentException("code is required.")
        val rs = uri.getQueryParameter(CodeAuthHelper.KEY_QUERY_PARAMETER_REMOTE_KEY) ?: throw IllegalArgumentException("rs is required.")
        val codeAuthHelper = codeAuthHelper ?: throw IllegalArgumentException("codeAuthHelper is null")
        val baseUrl = codeAuthHelper.codeAuthConfig.baseUrl
        val isHttps = baseUrl.isHttps
        val address = codeAuthHelper.codeAuthConfig.address
        val accountFromCode = codeAuthHelper.parseAccountFromCode(code) ?: saAccount
        ?: throw IllegalStateException("Failed to get account from code: $code")
        libCookieJar.clear()
        val conn = createConnectionManager(baseUrl, accountFromCode, address, libCookieJar)
        coroutineScope.launch {
            internalDoCodeAuth(conn, code, rs, address, accountFromCode, isHttps, baseUrl)
        }
    }

    /**
     * Guarded by the session name: any session other than "finder" throws. Noise data takes
     * priority over a password.
     */
    suspend fun doAuthForFirstTimeInstall(loginData: LoginData): Pair<AuthVo, LoginData>? {
        val session = SynoLoginUtil.getAuthSessionName(context)
        if (session != "finder") {
            throw IllegalStateException("This function must be called only when doing first time installation.")
        }
        return if (loginData.noise != null) {
            doAuthByNoiseForFirstTimeInstall(loginData, session)
        } else {
            doAuthByPasswordForFirstTimeInstall(loginData, session)
        }
    }

    /**
     * Returns null when the server lacks the RedirectUri API or when any step throws, since
     * failures are only printed. On success it returns an empty AuthVo with the unchanged
     * loginData.
     */
    private suspend fun doAuthByNoiseForFirstTimeInstall(loginData: LoginData, session: String): Pair<AuthVo, LoginData>? {
        val address = loginData.userInputAddress
        // These reads sit outside the try, so anything they throw reaches the caller instead of
        // turning into null.
        val baseUrl = loginData.baseUrl.require()
        val account = loginData.account
        val noiseData = loginData.noise.require()
        try {
            libCookieJar.clear()
            val conn = createConnectionManager(
                baseUrl, account, address, libCookieJar)
            conn.queryAllAsync()
            if (!conn.containApi(RedirectUriWebApi.API_NAME)) {
                return null
            }
            val loginManager = getWebApiLoginManager(conn)
            loginManager.auth(account, session, noiseData)
            tryRegisterAmfa(conn, loginData)
            return Pair(AuthVo(), loginData)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Flow: query APIs, require RedirectUri, fetch and validate the auth type, read rs from the
     * _SSID cookie those requests stored, then authenticate with the password plus any
     * switch-account noise. The result carries a new LoginData holding the returned noise, and
     * AMFA registration uses that new data.
     */
    private suspend fun doAuthByPasswordForFirstTimeInstall(loginData: LoginData, session: String): Pair<AuthVo, LoginData>? {
        val address = loginData.userInputAddress
        val baseUrl = loginData.baseUrl.require()
        val account = loginData.account
        val password = loginData.password.require()
        val isHttps = loginData.isHttps
        try {
            libCookieJar.clear()
            val conn = createConnectionManager(
                baseUrl, account, address, libCookieJar)
            conn.queryAllAsync()
            if (!conn.containApi(RedirectUriWebApi.API_NAME)) {
                return null
            }
            val model = LoginData(address, account, isHttps)
            // Builds a fresh LoginData from address, account and https only, to look up
            // switch-account noise; this may be null.
            val noiseData = getNoiseDataFromSwitchAccount(model)
            val authTypeVo = AuthTypeApi.getAsync(conn).await()
            conn.validate(authTypeVo)
            // The fetch just above must run first, because the _SSID cookie it stores is what
            // supplies rs; without that cookie, IllegalStateException leads to a null result.
            val rs = cookiePersistor.loadAll().firstOrNull { it.name == KEY_COOKIE_SSID }?.value
            ?: throw IllegalStateException("rs not found")
            val loginManager = getWebApiLoginManager(conn)
            val rsAuth = loginManager.auth(account, password, noiseData, rs, session).require()
            val authVo = rsAuth.first
            val newLoginData = LoginData(address, account, isHttps, baseUrl = baseUrl, noise = rsAuth.second)
            tryRegisterAmfa(conn, newLoginData)
            return Pair(authVo, newLoginData)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * The block runs on the IO dispatcher. Since no LoginData is passed in, failures are logged
     * and reported with one rebuilt from the parameters.
     */
    private suspend fun internalDoCodeAuth(
        conn: ConnectionManager,
        code: String,
        rs: String,
        address: String,
        accountFromCode: String,
        isHttps: Boolean,
        baseUrl: HttpUrl,
    ) {
        try {
            withContext(ObjectProvider.provideIODispatcher()) {
                internalDoCodeAuthBlock(conn, address, accountFromCode, isHttps,
                    this@LoginManager, code, rs, baseUrl)
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            onLoginFail(e, LoginData(address, accountFromCode, isHttps, baseUrl = baseUrl))
        }
    }

    @VisibleForTesting
    fun copyCookie(targetCookieName: String) {
        val copyPersistor = EncryptedSharedPrefsCookiePersistor(context, targetCookieName)
        copyPersistor.saveAll(cookiePersistor.loadAll())
    }

    /**
     * Cancels the scope itself, so nothing launched later in this scope will run; call it only
     * when the manager is finished with.
     */
    fun destroy() {
        coroutineScope.cancel()
        QueryAllUtil.shutdown()
        codeAuthHelper?.destroy()
    }

    /**
     * Returns true only when the feature is on, the address is not a QuickConnect link, the server
     * reports needChange == true and a non-empty URL, and the main-thread block has run. For
     * example, needChange null gives false. Errors are printed and also give false.
     */
    internal suspend fun hasSuggestConn(conn: ConnectionManager, authVo: AuthVo,
                                        loginData: LoginData): Boolean {
        // suggest with QuickConnect link won't be handled now.
        if (!SynoLoginUtil.isSupportSuggestConn(context) ||
            AddressUtil.isQuickConnectLink(loginData.userInputAddress)) {
            return false
        }
        try {
            val suggestConnVo = SuggestConnWebApi.getSuggestConnAsync(conn).await()
            conn.validate(suggestConnVo)
            val suggestConnData = suggestConnVo.data
            if (suggestConnData.needChange != true) {
                return false
            }
            if (suggestConnData.url.isNullOrEmpty()) {
                return false
            }
            val changedAddress = AddressUtil.unifyAddress(suggestConnData.url)
            withContext(ObjectProvider.provideMainDispatcher()) {
                hasSuggestConnBlock(
                    this@LoginManager, authVo, loginData, changedAddress)
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * AMFA failures are logged and swallowed, so they never fail a login.
     */
    internal suspend fun tryRegisterAmfa(conn: ConnectionManager, loginData: LoginData) {
        try {
            amfaHelper?.register(context, conn, loginData)
        } catch (e: Exception) {
            Log.d(TAG, "Failed to register AMFA, just ignore.")
            e.printStackTrace()
        }
    }

    // region VisibleForTesting

    @VisibleForTesting
    @Throws(BeeNotSupportException::class)
    suspend fun testDoQueryAll(loginData: LoginData) {
        // Calls the overridable hook, so a subclass's doQueryAll is what gets tested.
        doQueryAll(loginData)
    }

    @VisibleForTesting
    suspend fun testDoAuth(loginData: LoginData) {
        // Needs webApiLoginManager already set, usually by a prior testDoQueryAll.
        doAuth(loginData)
    }

    @VisibleForTesting
    suspend fun testInternalDoCodeAuth(conn: ConnectionManager,
                                       code: String,
                                       rs: String,
                                       address: String,
                                       accountFromCode: String,
                                       isHttps: Boolean,
                                       baseUrl: HttpUrl,
    ) {
        // Runs the same path as doCodeAuthInternal after it has built the connection, so tests can
        // pass their own ConnectionManager.
        internalDoCodeAuth(conn, code, rs, address, accountFromCode, isHttps, baseUrl)
    }
    // endregion
}

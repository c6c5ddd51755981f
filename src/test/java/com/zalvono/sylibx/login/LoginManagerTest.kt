package com.zalvono.sylibx.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityOptionsCompat
import android.widget.ListView
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.google.gson.Gson
import com.zalvono.dschat.App
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.launchApp
import com.zalvono.dschat.waitFor
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.zalvono.sylib.syapi.webapi.vos.ApiVo
import com.zalvono.sylibx.login.api.SuggestConnWebApi
import com.zalvono.sylibx.login.codeauth.AuthResumeInterceptor
import com.zalvono.sylibx.login.interfaces.LoginHandler
import com.zalvono.sylibx.login.interfaces.LogoutHandler
import com.zalvono.sylibx.login.interfaces.WebLoginHandler
import com.zalvono.sylibx.login.logout.RetryLogoutData
import com.zalvono.sylibx.login.logout.RetryLogoutManager
import com.zalvono.sylibx.login.logout.RetryLogoutRepository
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.throwable.LoginRevokedException
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.EncryptedSharedPrefsCookiePersistor
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException
import java.io.IOException
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.nas.AuthApis
import standin.nas.NasServer

/**
 * LoginManager's flows against the stand-in NAS. A test signs in as the app does: a LoginManager on
 * a real dispatcher scope with a handler that records each callback; [next] waits for the next
 * callback while idling the main looper (the Main dispatcher's flows report there).
 */
@RunWith(RobolectricTestRunner::class)
class LoginManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Callbacks may arrive on worker threads or the main looper, so a blocking queue passes them
     * to the test thread.
     */
    private val events = LinkedBlockingQueue<Pair<String, List<Any?>>>()
    private val handler = Recorder()
    /**
     * SupervisorJob keeps one failed flow from cancelling its siblings, and tearDown cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The same Recorder is passed for all three handler roles, so login, logout and web-login
     * events all go into one queue.
     */
    private val lm = LoginManager(app, scope, handler, handler, handler)
    private lateinit var server: NasServer

    @Before
    fun setUp() {
        server = NasServer().start()
    }

    @After
    fun tearDown() {
        // The scope is cancelled before the server stops, so no flow left running reports against
        // a closed server.
        scope.cancel()
        server.stop()
    }

    @Test
    fun passwordSignInAndItsFailures() {
        val port = server.httpPort
        val probe = LoginData("127.0.0.1", "alice", false)
        // The first URL points at port 1, where a connect is expected to fail (see the IOException
        // case below). The probe must end up with the server's real port.
        runBlocking { lm.testPortAndQueryAllForUrls(probe, listOf(URL("http://127.0.0.1:1/"), URL("http://127.0.0.1:$port/"))) }
        assertEquals(port, probe.baseUrl!!.port)

        lm.createNewConnection(LoginData("127.0.0.1", "alice", false, password = "alice-pass"))
        // A success event carries (AuthVo, LoginData) in that order.
        val (authVo, data) = next("success")
        assertEquals("http://127.0.0.1:$port/", (data as LoginData).baseUrl.toString())
        assertTrue((authVo as AuthVo).sid in server.state.sessions)

        lm.createNewConnection(LoginData("127.0.0.1", "alice", false, password = "wrong"))
        // A wrong password is reported as a WebApiException with the invalid-auth code, not as a
        // transport error.
        assertEquals(WebApiErrorCode.WEBAPI_AUTH_ERR_INVALID, (next("fail")[0] as WebApiException).webApiErrorCode)

        lm.createNewConnection(LoginData("127.0.0.1:1", "alice", false, password = "alice-pass"))
        // An unreachable port surfaces as an IOException through onLoginFail.
        assertTrue(next("fail")[0] is IOException)

        lm.createNewConnection(LoginData("127.0.0.1", "alice", false, password = "alice-pass"))
        // Cancelling right after starting must make "cancel" the very next event, with no success
        // before it.
        lm.cancelLogin()
        next("cancel")
    }

    @Test
    fun oneTimeCodeThenTrustedDevice() {
        val secret = server.state.user("bob")!!.otpSecret!!
        lm.createNewConnection(LoginData("127.0.0.1", "bob", false, password = "bob-pass"))
        // settled holds the next createNewConnection until the OTP flow's leftover jobs end, so
        // their cancellation cannot hit the new request.
        var otp = settled(next("otp"))
        assertEquals(WebApiErrorCode.WEBAPI_AUTH_ERR_OTP_REQUIRED, (otp[0] as WebApiException).webApiErrorCode)
        // The third value is isSupportTrustDevice, and it must be true for bob.
        assertEquals(true, otp[2])

        // The LoginData returned with the OTP error is reused, so the retry keeps every field the
        // first attempt filled in.
        val data = otp[1] as LoginData
        // A code built with the extra argument is rejected with OTP_INVALID, unlike the plain
        // current code used next.
        data.otpCode = AuthApis.totp(secret, 1)
        lm.createNewConnection(data)
        otp = settled(next("otp"))
        assertEquals(WebApiErrorCode.WEBAPI_AUTH_ERR_OTP_INVALID, (otp[0] as WebApiException).webApiErrorCode)

        data.otpCode = AuthApis.totp(secret)
        data.isTrustDevice = true
        lm.createNewConnection(data)
        // Trusting the device gives the AuthVo a device id.
        assertNotNull((next("success")[0] as AuthVo).did)

        lm.createNewConnection(LoginData("127.0.0.1", "bob", false, password = "bob-pass"))
        // A new password-only sign-in for bob goes straight to success after the trust above, with
        // no "otp" event.
        next("success")
    }

    @Test
    fun webLoginCheckForEachServerMode() {
        lm.checkSupportWebLogin(LoginData("127.0.0.1", "alice", false))
        // The pair is (isSupportWebLogin, isInvalidPortalPort), and codeAuthHelper is set only
        // when web login is supported.
        assertEquals(listOf(true, true), next("web"))
        assertNotNull(lm.codeAuthHelper)

        for ((mode, expected) in listOf("portal" to listOf(false, true), "none" to listOf(false, false))) {
            // The server reads the property only while starting. The finally block clears it right
            // away, so later servers start in the default mode even if start throws.
            System.setProperty("nas.webLogin", mode)
            val other = try {
                NasServer().start(0, 0)
            } finally {
                System.clearProperty("nas.webLogin")
            }
            try {
                // A new manager for each mode keeps lm's codeAuthHelper from the first check from
                // affecting the null check. Sharing the handler sends its events to the same
                // queue.
                val manager = LoginManager(app, scope, handler, handler, handler)
                manager.checkSupportWebLogin(LoginData("127.0.0.1:${other.httpPort}", "alice", false))
                assertEquals(mode, expected, next("web"))
                assertNull(manager.codeAuthHelper)
            } finally {
                other.stop()
            }
        }
    }

    @Test
    fun codeSignInSuspendResumeLogoutRevokes() {
        codeSignIn()
        // Both values must be non-null, which the double-bang map asserts.
        val (authVo, data) = next("success").map { it!! }
        data as LoginData
        assertEquals("alice", data.account)
        // The device id the server returns must match the one in the LoginData's noise.
        assertEquals(data.noise!!.did, (authVo as AuthVo).did)

        // Suspending ends the server session but keeps the LoginData usable, as the successful
        // resume right after shows.
        lm.suspend(data, jar())
        next("logout")
        assertFalse(authVo.sid in server.state.sessions)

        lm.resumeConnection(data)
        assertTrue((next("success")[0] as AuthVo).sid in server.state.sessions)

        // A full logout revokes the login, so resuming afterward fails with LoginRevokedException
        // instead of succeeding.
        lm.logout(data, jar())
        next("logout")
        lm.resumeConnection(data)
        assertTrue(next("fail")[0] is LoginRevokedException)
    }

    @Test
    fun suggestedConnectionAcceptedOrDenied() {
        val port = server.httpPort
        // While this property is set, the server offers a suggested connection to the given host
        // after sign-in.
        System.setProperty("nas.suggestHost", "localhost")
        try {
            codeSignIn()
            var suggestion = next("suggest")
            // The third value is the suggested address, including the server's port.
            assertEquals("localhost:$port", suggestion[2])
            val data = suggestion[1] as LoginData
            // Accepting an address that cannot be reached still yields success, carrying a
            // LoginData equal to the original.
            lm.acceptSuggestConn(suggestion[0] as AuthVo, data, "127.0.0.1:1")
            assertEquals(data, next("success")[1])
            lm.denySuggestConn(suggestion[0] as AuthVo, data)
            // Denying the suggestion keeps the address the user typed.
            assertEquals("127.0.0.1", (next("success")[1] as LoginData).userInputAddress)

            codeSignIn()
            suggestion = next("suggest")
            lm.acceptSuggestConn(suggestion[0] as AuthVo, suggestion[1] as LoginData, suggestion[2] as String)
            val (authVo, moved) = next("success")
            // Accepting the address the server suggested moves baseUrl to that host, and the new
            // session exists on the server.
            assertEquals("http://localhost:$port/", (moved as LoginData).baseUrl.toString())
            assertTrue((authVo as AuthVo).sid in server.state.sessions)
        } finally {
            System.clearProperty("nas.suggestHost")
        }
    }

    @Test
    fun resumeInterceptorRetriesAndSendsHash() {
        codeSignIn()
        val data = next("success")[1] as LoginData
        val sent = mutableListOf<Request>()
        // Each call builds a new ConnectionManager with no session. The network interceptor
        // records every request actually sent, including the resume and the retry.
        fun call(): Boolean {
            sent.clear()
            val conn = object : ConnectionManager(app, data.baseUrl!!, "alice", "127.0.0.1") {
                override fun setupOkHttpBuilder(builder: OkHttpClient.Builder) = builder
                    .addInterceptor(AuthResumeInterceptor(this, "alice", data.noise!!, "Chat"))
                    .addNetworkInterceptor { sent += it.request(); it.proceed(it.request()) }
            }
            return runBlocking { SuggestConnWebApi.getSuggestConnAsync(conn).await() }.success
        }
        // Takes the second &-separated field of the form body, which here carries method=....
        val method = { r: Request -> Buffer().also { r.body!!.writeTo(it) }.readUtf8().split("&")[1] }

        // A new client has no session: the call answers 119, the session is resumed, the call retried.
        assertTrue(call())
        // Three requests go out: the get fails, resume runs, and the get is retried.
        assertEquals(listOf("method=get", "method=resume", "method=get"), sent.map(method))
        // Without the metadata flag, the retried request carries no hash header.
        assertNull(sent[2].header("X-SYNO-HASH"))

        meta().putBoolean("supportSynoHash", true)
        assertTrue(call())
        // With the flag on, the expected sequence starts with resume and no failing get comes
        // first, and the get that follows carries X-SYNO-HASH.
        assertEquals(listOf("method=resume", "method=get"), sent.map(method))
        assertNotNull(sent[1].header("X-SYNO-HASH"))
    }

    @Test
    fun codeLoginAccountResumesWithTheAppsApiTable() {
        codeSignIn()
        val data = next("success")[1] as LoginData
        // Storing the account in preferences makes it the app's signed-in account. queryApis then
        // blocks until the API table is loaded through the user component.
        PreferencesHelper(app, Gson()).account = data
        App.getInstance(app).createUserComponent(app)!!.accountManager().queryApis().toBlocking().single()
        // A retried sign-out leaves no cached table for the server.
        ConnectionManager(app, data.baseUrl!!, "alice", "127.0.0.1").clearData()
        val list = launchApp().findViewById<ListView>(com.zalvono.dschat.R.id.channel_list)
        // The channel list's adapter getting set shows the app still reached its main screen after
        // the table was cleared.
        waitFor { list.adapter != null }
    }

    @Test
    fun failedLogoutIsKeptAndRetried() {
        codeSignIn()
        val data = next("success")[1] as LoginData
        val repository = RetryLogoutRepository(app)
        // With the server stopped, the logout fails with an IOException and is stored for retry
        // with a count of 0.
        server.stop()
        lm.logout(data, jar())
        assertTrue(next("logoutFail")[0] is IOException)
        assertEquals(listOf(0), repository.getAll().map { it.retryTime })

        // An entry at its last try is dropped when it fails again; the other one counts a try.
        val dead = data.copy(userInputAddress = "127.0.0.1:1", baseUrl = "http://127.0.0.1:1/".toHttpUrl())
        repository.recordRetryLogoutFail(RetryLogoutData(dead, RetryLogoutManager.LIMIT_RETRY_TIME - 2))
        runBlocking { RetryLogoutManager.retryLogout(app, this) }
        // After one retry pass with the server still down, only the original remains, now at a
        // count of 1.
        assertEquals(listOf(1), repository.getAll().map { it.retryTime })

        // The same server is restarted with its state kept, so the stored logout now succeeds.
        // That clears the repository and revokes the login, which the failed resume confirms.
        server.start()
        runBlocking { RetryLogoutManager.retryLogout(app, this) }
        assertTrue(repository.getAll().isEmpty())
        lm.resumeConnection(data)
        assertTrue(next("fail")[0] is LoginRevokedException)
    }

    @Test
    fun firstTimeInstallOnlyForFinder() {
        val data = LoginData("127.0.0.1", "alice", false, password = "alice-pass",
            baseUrl = "http://127.0.0.1:${server.httpPort}/".toHttpUrl())
        // Without the loginAuthSession metadata, first-install auth throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { lm.doAuthForFirstTimeInstall(data) } }

        meta().putString("loginAuthSession", "finder")
        // With the "finder" value, a wrong password returns null instead of throwing.
        assertNull(runBlocking { lm.doAuthForFirstTimeInstall(data.copy(password = "wrong")) })
        val (authVo, installed) = runBlocking { lm.doAuthForFirstTimeInstall(data) }!!
        assertTrue(authVo.sid in server.state.sessions)
        // The LoginData returned no longer holds the password, yet resuming with it still
        // succeeds.
        assertNull(installed.password)
        lm.resumeConnection(installed)
        next("success")
    }

    /** Checks web login, opens the authorize page as the browser would and signs in with the code it gives. */
    private fun codeSignIn() {
        lm.checkSupportWebLogin(LoginData("127.0.0.1", "alice", false))
        next("web")
        var request: Intent? = null
        // The launcher stub only records the intent, standing in for the browser that would open
        // it.
        lm.launchWebLogin(object : ActivityResultLauncher<Intent>() {
            override fun launch(input: Intent, options: ActivityOptionsCompat?) {
                request = input
            }

            override fun unregister() {}

            override val contract get() = ActivityResultContracts.StartActivityForResult()
        })
        @Suppress("DEPRECATION")
        val page = request!!.getParcelableExtra<Intent>("authIntent")!!.data.toString() + "&passwd=alice-pass"
        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(page).build()).execute().use { it.header("Location")!! }
        lm.doCodeAuth(Uri.parse(redirect))
    }

    /** Waits until the flows have ended: after onOtpError, LoginManager still cancels the scope's jobs. */
    private fun <T> settled(value: T): T = value.also { runBlocking { scope.coroutineContext.job.children.toList().joinAll() } }

    /**
     * The cookie jar uses the cookie name LoginManager uses, so suspend and logout work with the
     * same cookies.
     */
    private fun jar() = PersistentCookieJar(SetCookieCache(), EncryptedSharedPrefsCookiePersistor(app, lm.libCookieName))

    /**
     * Returns the installed package's live metadata bundle. Changing it changes what LoginManager
     * reads from the manifest at runtime.
     */
    private fun meta(): Bundle =
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData

    private fun next(name: String): List<Any?> {
        // The wait gives up after 20 seconds. The main looper is idled on each pass because
        // callbacks from the Main dispatcher run there.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val event = events.poll(10, TimeUnit.MILLISECONDS) ?: continue
            // An event with an unexpected name fails at once, with the whole event in the message;
            // it is never skipped.
            assertEquals("$event", name, event.first)
            return event.second
        }
        throw AssertionError("no $name callback")
    }

    private inner class Recorder : LoginHandler, LogoutHandler, WebLoginHandler {
        /**
         * let {} turns the Boolean from add into Unit, so it fits the Unit callbacks.
         */
        private fun add(name: String, vararg values: Any?) = events.add(name to values.toList()).let {}
        /**
         * Both validation hooks do nothing, so every API table and every authenticated connection
         * is accepted.
         */
        override fun validateQueryAll(allAPIs: Map<String, ApiVo>, loginData: LoginData) {}
        override suspend fun validateAfterAuthenticated(connectionManager: ConnectionManager, loginData: LoginData) {}
        override fun onLoginSuccess(authVo: AuthVo, loginData: LoginData) = add("success", authVo, loginData)
        override fun onLoginFail(exception: Exception, loginData: LoginData?) = add("fail", exception, loginData)
        override fun onOtpError(exception: WebApiException, loginData: LoginData, isSupportTrustDevice: Boolean) =
            add("otp", exception, loginData, isSupportTrustDevice)
        override fun onSuggestConn(authVo: AuthVo, loginData: LoginData, url: String) = add("suggest", authVo, loginData, url)
        override fun onLoginCancel() = add("cancel")
        override fun onLogoutSuccess(loginData: LoginData) = add("logout", loginData)
        override fun onLogoutFail(exception: Exception, loginData: LoginData) = add("logoutFail", exception, loginData)
        /**
         * Always reporting support lets the server's mode alone decide the outcome of the
         * web-login check.
         */
        override fun isSupportWebLogin(connectionManager: ConnectionManager) = true
        override fun onCheckWebLoginSuccess(isSupportWebLogin: Boolean, isInvalidPortalPort: Boolean) =
            add("web", isSupportWebLogin, isInvalidPortalPort)
    }
}

/*
 * Builds and sends version 7 requests to the auth API for code-based login, encrypted
 * account/password login, session resume and session suspend. Each public entry creates a Retrofit
 * service from Services through the connection manager and posts to the path it resolves for the
 * API name. The body is either an annotated request object (AuthLogin, AuthResume, AuthSuspend) or
 * a hand-built form. Before each resume, the cookie jar's did cookie is synced to the supplied
 * device id. Suspend falls back to the logout call when the server does not list the redirect-URI
 * API.
 */
package com.zalvono.sylibx.login.codeauth

import android.util.Log

import com.google.gson.annotations.SerializedName
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair
import com.zalvono.sylib.syhttp3.util.CgiEncryption
import com.zalvono.sylibx.login.api.AuthWebApi
import com.zalvono.sylibx.login.api.RedirectUriWebApi
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.retrofitConverter.ApiName
import com.zalvono.sylibx.webapi.retrofitConverter.Method
import com.zalvono.sylibx.webapi.retrofitConverter.NoDoubleQuoteParam
import com.zalvono.sylibx.webapi.retrofitConverter.Version
import com.zalvono.sylibx.webapi.vo.BaseVo

import kotlinx.coroutines.Deferred

import okhttp3.Cookie
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

object AuthV7WebApi {
    private const val API_NAME = "SYNO.API.Auth"
    private const val VERSION_7 = 7
    private const val API_METHOD_LOGIN = "login"
    private const val API_METHOD_RESUME = "resume"
    private const val API_METHOD_SUSPEND = "suspend"

    /**
     * http key
     */
    private const val KEY_API = "api"
    private const val KEY_METHOD = "method"
    private const val KEY_VERSION = "version"
    private const val KEY_SESSION = "session"
    private const val KEY_CLIENT_TIME = "client_time"
    private const val KEY_ACCOUNT = "account"
    private const val KEY_PASSWORD = "passwd"
    private const val KEY_IK_MESSAGE = "ik_message"

    /**
     * http key
     */
    private const val KEY_COOKIE_ID = "id"
    private const val KEY_COOKIE_DID = "did"
    /**
     * Multiplied by 1000 where used because Cookie.expiresAt takes epoch milliseconds: 31,536,000
     * seconds becomes 31,536,000,000 ms added to the current time.
     */
    private const val EXPIRES_COOKIE_DID = 365 * 24 * 60 * 60L // 365 days, in seconds

    /**
     * Code-grant login: the per-call values go into an AuthLogin body, whose fixed fields add api,
     * method login, version 7, rememberme 1 and type code. The Deferred is returned without
     * awaiting.
     */
    fun authAsync(
        connectionManager: ConnectionManager,
        code: String,
        verifier: String,
        ikMessage: String,
        session: String,
        deviceId: String? = null
    ): Deferred<BaseVo<AuthV7Vo>> {
        return connectionManager.createApiService(Services::class.java)
            .authAsync(
                connectionManager.getPath(API_NAME),
                AuthLogin(session, code, verifier, ikMessage, deviceId)
            )
    }

    /**
     * Account/password login assembled as a form field by field, so api, method and version are
     * added explicitly here instead of coming from annotations.
     */
    internal fun authAsync(
        connectionManager: ConnectionManager,
        cgiEncryption: CgiEncryption,
        account: String,
        password: String,
        ikMessage: String,
        session: String
    ): Deferred<BaseVo<AuthV7Vo>> {
        val formBuilder = FormBody.Builder()

        formBuilder.add(KEY_API, API_NAME)
        formBuilder.add(KEY_METHOD, API_METHOD_LOGIN)
        formBuilder.add(KEY_VERSION, VERSION_7.toString())
        formBuilder.add(KEY_SESSION, session)
        // Whole Unix seconds by integer division, e.g. 12,345,678 ms gives 12345.
        formBuilder.add(KEY_CLIENT_TIME, (System.currentTimeMillis() / 1000).toString())
        formBuilder.add(KEY_IK_MESSAGE, ikMessage)

        val params = listOf(
            BasicKeyValuePair(KEY_ACCOUNT, account),
            BasicKeyValuePair(KEY_PASSWORD, password)
        )
        // Account and password are never added in plain form; both go to the encryption helper
        // together.
        val paramsList = cgiEncryption.encryptFromParamList(params)

        // Only the first returned pair's value is sent, under the field name the helper reports as
        // cipherText. An empty list makes the index throw, and a non-String value makes the cast
        // throw.
        formBuilder.add(cgiEncryption.cipherText, paramsList[0].second as String)

        return connectionManager.createApiService(Services::class.java)
            .authAsync(connectionManager.getPath(API_NAME), formBuilder.build())
    }

    fun resumeAsync(
        connectionManager: ConnectionManager,
        kkMessage: String,
        account: String,
        session: String,
        deviceId: String? = null
    ): Deferred<BaseVo<ResumeVo>> {
        // Runs before the service call is built, so the jar already holds the did cookie matching
        // deviceId when the request is created.
        connectionManager.workaroundCookieForResume(deviceId)

        return connectionManager.createApiService(Services::class.java).resumeAsync(
            connectionManager.getPath(API_NAME), AuthResume(session, kkMessage, account, deviceId)
        )
    }

    /**
     * Same request as resumeAsync but returned as a Retrofit Call. The cookie sync happens here at
     * creation, not when the caller later executes or enqueues the Call.
     */
    fun resumeCall(
        connectionManager: ConnectionManager,
        kkMessage: String,
        account: String,
        session: String,
        deviceId: String? = null
    ): Call<BaseVo<ResumeVo>> {
        connectionManager.workaroundCookieForResume(deviceId)
        return connectionManager.createApiService(Services::class.java).resumeCall(
            connectionManager.getPath(API_NAME),
            AuthResume(session, kkMessage, account, deviceId)
        )
    }

    fun suspendAsync(connectionManager: ConnectionManager, sessionName: String): Deferred<BaseVo<Void?>> {
        // The redirect-URI API's presence decides the endpoint. Without it, the session is ended
        // through AuthWebApi's logout with the same session name.
        return if (connectionManager.containApi(RedirectUriWebApi.API_NAME)) {
            connectionManager.createApiService(Services::class.java)
                .suspendAsync(connectionManager.getPath(API_NAME), AuthSuspend(sessionName))
        } else {
            AuthWebApi.logoutAsync(sessionName, connectionManager)
        }
    }

    /**
     * Every method posts to webapi/{path}, with path filled from getPath. The two authAsync
     * overloads differ only in body type: an AuthLogin object or a ready-made RequestBody.
     */
    interface Services {
        @POST("webapi/{path}")
        fun authAsync(
            @Path("path") path: String,
            @Body body: AuthLogin,
        ): Deferred<BaseVo<AuthV7Vo>>

        @POST("webapi/{path}")
        fun authAsync(
            @Path("path") path: String,
            @Body body: RequestBody
        ): Deferred<BaseVo<AuthV7Vo>>

        @POST("webapi/{path}")
        fun resumeAsync(
            @Path("path") path: String,
            @Body body: AuthResume
        ): Deferred<BaseVo<ResumeVo>>

        @POST("webapi/{path}")
        fun resumeCall(
            @Path("path") path: String,
            @Body body: AuthResume
        ): Call<BaseVo<ResumeVo>>

        @POST("webapi/{path}")
        fun suspendAsync(
            @Path("path") path: String,
            @Body body: AuthSuspend
        ): Deferred<BaseVo<Void?>>
    }

    data class AuthV7Vo(
        val account: String? = null,
        val sid: String? = null,
        @SerializedName("is_portal_port")
        val isPortalPort: Boolean = false,
        @SerializedName("device_id")
        val deviceId: String? = null,
        @SerializedName("ik_message")
        val ikMessage: String? = null,
        val synotoken: String? = null,
    ) {
        /**
         * Carries over only sid, deviceId and isPortalPort; account, ik message and synotoken are
         * dropped.
         */
        fun toAuthVo(): AuthVo = AuthVo(sid, deviceId, isPortalPort)
    }

    data class ResumeVo(
        @SerializedName("kk_message")
        val kkMessage: String? = null,
        val sid: String? = null,
    )

    /**
     * Constructor fields hold the per-call values, while the properties in the body are the same
     * for every instance.
     */
    class AuthLogin(
        @NoDoubleQuoteParam
        val session: String,
        @NoDoubleQuoteParam
        val code: String,
        @SerializedName("code_verifier")
        @NoDoubleQuoteParam
        val codeVerifier: String,
        @SerializedName("ik_message")
        @NoDoubleQuoteParam
        val ikMessage: String,
        @SerializedName("device_id")
        @NoDoubleQuoteParam
        val deviceId: String?
    ) {
        @ApiName
        val api = API_NAME

        @Method
        val method = API_METHOD_LOGIN

        @Version
        val version = VERSION_7

        /**
         * Always "1", as type below is always "code".
         */
        @SerializedName("rememberme")
        @NoDoubleQuoteParam
        val rememberMe = "1"

        @NoDoubleQuoteParam
        val type = "code"
    }

    /**
     * deviceId defaults to null, matching the optional device id of the resume entry points.
     */
    class AuthResume(
        @NoDoubleQuoteParam
        val session: String,
        @SerializedName("kk_message")
        @NoDoubleQuoteParam
        val kkMessage: String,
        @NoDoubleQuoteParam
        val account: String,
        @SerializedName("device_id")
        @NoDoubleQuoteParam
        val deviceId: String? = null
    ) {
        @ApiName
        val api = API_NAME

        @Method
        val method = API_METHOD_RESUME

        @Version
        val version = VERSION_7
    }

    /**
     * Only the session name varies; api, method suspend and version 7 are fixed.
     */
    class AuthSuspend(
        @NoDoubleQuoteParam
        val session: String,
    ) {
        @ApiName
        val api = API_NAME

        @Method
        val method = API_METHOD_SUSPEND

        @Version
        val version = VERSION_7
    }

    /**
     * @return true, if the dsm version is 7.0.0
     */
    private fun ConnectionManager.isDSM7_0_0(): Boolean {
        // The && short-circuit means getApi is only reached when the package API is listed. The
        // result is true only when its maxVersion is exactly 1.
        return this.containApi("SYNO.ActiveInsight.Package") && this.getApi("SYNO.ActiveInsight.Package").maxVersion == 1
    }

    /**
     * Keeps the did cookie in the cookie jar in sync with the given device id
     * before a resume request: adds it if missing, otherwise replaces the
     * matching id/did cookies with an updated did cookie.
     */
    private fun ConnectionManager.workaroundCookieForResume(did: String?) {
        // Null or empty device id leaves the jar untouched.
        if (did.isNullOrEmpty()) {
            return
        }

        val url = SynoLoginUtil.parseRealUrl(baseUrl)

        val cookies = clearableCookieJar.loadForRequest(url)
        // Only the first cookie named did that matches the real URL is considered, even if several
        // exist.
        val didCookie = cookies.firstOrNull { it.matches(url) && it.name == KEY_COOKIE_DID }

        // if did is not changed, don't need to update cookie
        if (did == didCookie?.value) {
            Log.d(TAG, "DID not changed, skip workaround")
            return
        }

        // Starts from every loaded cookie so the list saved back still contains the unrelated
        // ones.
        val newCookies = mutableListOf<Cookie>()
        newCookies.addAll(cookies)

        // if no did was found in cookie jar, need to add to cookie
        if (didCookie == null) {
            Log.d(TAG, "DID was not found in cookies, add DID into cookie")
            // OkHttp's domain() makes this a domain cookie, not host-only, and the path defaults
            // to "/".
            newCookies.add(
                Cookie.Builder()
                    .domain(url.host)
                    .expiresAt(System.currentTimeMillis() + EXPIRES_COOKIE_DID * 1000)
                    .name(KEY_COOKIE_DID)
                    .value(did)
                    .httpOnly()
                    .build()
            )
            // The whole list, old cookies plus the new did, is passed to the jar in one save.
            clearableCookieJar.saveFromResponse(url, newCookies)
        } else {
            // update did value
            val removes: List<Cookie> = newCookies.filter {
                (KEY_COOKIE_ID == it.name || KEY_COOKIE_DID == it.name) &&
                        didCookie.domain == it.domain && didCookie.path == it.path
            }
            removes.forEach { newCookies.remove(it) }
            // Built from the old did cookie so domain, host-only flag, path, secure and httpOnly
            // carry over, and only value and expiry change.
            newCookies.add(
                didCookie.builder()
                    .name(KEY_COOKIE_DID)
                    .value(did)
                    .expiresAt(System.currentTimeMillis() + EXPIRES_COOKIE_DID * 1000)
                    .build()
            )
            Log.d(TAG, "DID was found in cookies, update new DID value")
            clearableCookieJar.saveFromResponse(url, newCookies)
        }
    }

    /**
     * Copies a cookie's attributes into a new builder. hostOnlyDomain versus domain keeps the
     * original host-only matching rule, and secure and httpOnly are set only when the source has
     * them.
     */
    private fun Cookie.builder(): Cookie.Builder {
        val builder: Cookie.Builder = Cookie.Builder()
        if (this.hostOnly) {
            builder.hostOnlyDomain(domain)
        } else builder.domain(domain)
        builder.expiresAt(expiresAt)
        builder.name(name)
        builder.path(path)
        builder.value(value)
        if (secure) builder.secure()
        if (httpOnly) builder.httpOnly()
        return builder
    }
}

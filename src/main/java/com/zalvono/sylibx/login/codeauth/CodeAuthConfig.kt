package com.zalvono.sylibx.login.codeauth

import android.net.Uri
import okhttp3.HttpUrl

/**
 * What a code (OAuth) sign-in needs to know about the server and this app.
 *
 * @param address the address the user typed
 * @param baseUrl the server's URL for web-API calls (may name a QuickConnect ID)
 * @param destApi the server's real URL, reachable by a browser
 * @param clientId the app's client id at the server
 * @param redirectUri where the server sends the browser back with `code` and `rs`
 * @param session the app's session name
 * @param account the account to suggest on the sign-in page, may be empty
 * @param otpUrl a link the sign-in page may open for one-time-code help, shown in a browser
 * @param isSupportRescueEmail the server offers password rescue by e-mail
 */
data class CodeAuthConfig(
    val address: String,
    val baseUrl: HttpUrl,
    val destApi: HttpUrl,
    val clientId: String,
    val redirectUri: String,
    val session: String,
    val account: String,
    val otpUrl: String?,
    val isSupportRescueEmail: Boolean,
) {
    /**
     * The server's authorization page, on the real URL so that a browser can open it:
     * `<destApi>webapi/auth/authorize?session=..[&account=..][&rescue_email=1]`. AppAuth appends
     * client_id, response_type, redirect_uri, state and the PKCE challenge.
     */
    val endPointUri: Uri
        get() {
            val url = destApi.newBuilder()
                .addPathSegments(AUTHORIZE_PATH)
                .addQueryParameter("session", session)
                .apply {
                    if (account.isNotBlank()) addQueryParameter("account", account)
                    if (isSupportRescueEmail) addQueryParameter("rescue_email", "1")
                }
                .build()
            return Uri.parse(url.toString())
        }

    companion object {
        const val AUTHORIZE_PATH = "webapi/auth/authorize"
    }
}

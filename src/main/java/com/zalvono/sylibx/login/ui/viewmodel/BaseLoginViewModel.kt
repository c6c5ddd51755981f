/*
 * Holds the login form's observable state and drives a LoginManager through four flows: a
 * web-login capability check, a credential login, a code-based auth from a returned Uri, and
 * accepting or denying a suggested connection. Form fields are trimmed into LoginData before each
 * request, and isProcessing is set true when a request starts. LoginManager answers through the
 * LoginHandler and WebLoginHandler callbacks overridden here. Every callback except
 * onCheckWebLoginSuccess clears isProcessing, and most post their outcome to a SingleLiveEvent for
 * the screen to observe. The manager is created lazily and destroyed in onCleared.
 */
package com.zalvono.sylibx.login.ui.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.databinding.ObservableField
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zalvono.sylib.syapi.webapi.vos.ApiVo
import com.zalvono.sylibx.login.LoginManager
import com.zalvono.sylibx.login.interfaces.LoginHandler
import com.zalvono.sylibx.login.interfaces.WebLoginHandler
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.ui.R
import com.zalvono.sylibx.login.ui.SingleLiveEvent
import com.zalvono.sylibx.login.util.AddressUtil
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.throwable.WebApiException

@Suppress("UNUSED")
open class BaseLoginViewModel(application: Application)
    : AndroidViewModel(application), LoginableViewModel, LoginHandler, WebLoginHandler {

    /**
     * Result codes that onCheckWebLoginSuccess posts to checkResultCode.
     */
    companion object {
        const val RESULT_SIGN_IN_CHECK_WEB_LOGIN = 0x6000
        const val RESULT_SIGN_IN_CHECK_WEB_LOGIN_INVALID_PORT = 0x6001
        const val RESULT_SIGN_IN_CHECK_DSM6 = 0x6002
    }

    /**
     * The manager is built on first use, with this view model passed as both the login handler and
     * the web-login handler, so all results come back through the overrides below.
     */
    protected open val loginManager by lazy {
        LoginManager(
            application.applicationContext, viewModelScope, this, webLoginHandler= this
        )
    }



    /**
     * The application context is kept only for the string lookups in the validation methods.
     */
    private val context = application.applicationContext
    open var isReAuthenticating: Boolean = false
    open var isAutoInputAddress: Boolean = false

    open var address = ObservableField("")
    open var account = ObservableField("")
    open var isGuest = ObservableField(false)
    open var password = ObservableField("")
    open var isHttps = ObservableField(true)
    open var isRememberMe = ObservableField(true)

    open var errorMessage = ObservableField("")
    open var isProcessing = ObservableField(false)

    /**
     * If we need to cover some view under this field
     */
    open var isSupportRememberMe: ObservableField<Boolean> = ObservableField(false)
    open var isSupportGuest: ObservableField<Boolean> = ObservableField(false)
    open var isSupportHttp: ObservableField<Boolean> = ObservableField(true)

    open var isSupportSearchLan: MutableLiveData<Boolean> = MutableLiveData(false)
    open var addressHintRes: MutableLiveData<Int> = MutableLiveData(R.string.address_hint_ip_qc)
    var isAutoWebLoginCheckStarted = false

    var authResult: SingleLiveEvent<Pair<AuthVo, LoginData>> = SingleLiveEvent(null)
    var checkResultCode: SingleLiveEvent<Int> = SingleLiveEvent(-1)
    var loginException: SingleLiveEvent<LoginException> = SingleLiveEvent(null)
    var otpException: SingleLiveEvent<OtpException> = SingleLiveEvent(null)
    val suggestConnResult = SingleLiveEvent<SuggestConn?>(null)

    /**
     * The address sent by the last capability check; it stays null until the first check, so the
     * first call never clears credentials.
     */
    private var previousAddress: String? = null

    open fun startCheckSupportWebLogin() {
        isProcessing.set(true)

        val inputAddress = address.get()?.trim()
        if (previousAddress != null && previousAddress != inputAddress) {
            account.set("")
            password.set("")
        }
        previousAddress = inputAddress

        // The password is not part of the capability check; a null https flag falls back to true.
        loginManager.checkSupportWebLogin(
            LoginData(
                userInputAddress = inputAddress.orEmpty(),
                account = account.get()?.trim().orEmpty(),
                isHttps = isHttps.get() ?: true,
            )
        )
    }

    open fun startLogin() {
        // The password is passed untrimmed, unlike address and account.
        startLogin(
            LoginData(
                address.get()?.trim().orEmpty(),
                account.get()?.trim().orEmpty(),
                isHttps.get() ?: true,
                false,
                password.get()
            )
        )
    }

    fun startLogin(loginData: LoginData) {
        // A blank address or account returns without setting isProcessing, so no callback runs and
        // no event is posted.
        if(loginData.userInputAddress.isBlank() || loginData.account.isBlank()) {
            return
        }
        isProcessing.set(true)
        loginManager.createNewConnection(loginData)
    }

    fun launchWebLogin(launcher: ActivityResultLauncher<Intent>) {
        loginManager.launchWebLogin(launcher)
    }

    fun authByCode(uri: Uri?) {
        // Cleared first so a null uri leaves the form idle; any exception thrown synchronously by
        // doCodeAuth is routed to onLoginFail, which clears the flag again.
        isProcessing.set(false)
        uri ?: return
        try {
            isProcessing.set(true)
            loginManager.doCodeAuth(uri)
        } catch (e: Exception) {
            onLoginFail(e, null)
        }
    }

    fun acceptSuggestConn(suggestConn: SuggestConn) {
        isProcessing.set(true)
        loginManager.acceptSuggestConn(suggestConn.authVo, suggestConn.loginData, suggestConn.url)
    }

    fun denySuggestConn(suggestConn: SuggestConn) {
        isProcessing.set(true)
        // Dropping the pending suggestion first makes isSuggestConnUnavailable return false from
        // here on.
        suggestConnResult.value = null
        loginManager.denySuggestConn(suggestConn.authVo, suggestConn.loginData)
    }

    /**
     * Whether the suggested connection should be treated as unavailable
     *
     * @param loginData
     * @return true -> a suggested url exists, it differs from the entered address,
     *         and loginData was made from the entered address.
     *         false -> otherwise
     */
    fun isSuggestConnUnavailable(loginData: LoginData) : Boolean {
        val bestConnUrl = suggestConnResult.value?.url
        if(bestConnUrl.isNullOrEmpty()) {
            return false
        }

        val connSuggestedAddress = loginData.userInputAddress
        val userAddress = address.get()?.trim().orEmpty()

        return when {
            bestConnUrl == userAddress -> false
            connSuggestedAddress != userAddress -> false
            else -> true
        }
    }

    override fun cancelLogin() : Boolean {
        // Read before cancelling, so the return value reflects whether a request was running when
        // cancel was asked.
        val wasProcessing = isProcessing.get() == true
        loginManager.cancelLogin()
        return wasProcessing
    }

    override fun onCleared() {
        super.onCleared()
        loginManager.destroy()
    }

    override fun onCheckWebLoginSuccess(isSupportWebLogin: Boolean, isInvalidPortalPort: Boolean) {
        // Web-login support takes precedence over the invalid-port flag; when both are false, the
        // DSM6 code is posted.
        val res = if(isSupportWebLogin) {
            RESULT_SIGN_IN_CHECK_WEB_LOGIN
        }
        else if(isInvalidPortalPort) {
            RESULT_SIGN_IN_CHECK_WEB_LOGIN_INVALID_PORT
        }
        else {
            RESULT_SIGN_IN_CHECK_DSM6
        }
        errorMessage.set("")
        checkResultCode.value = res
    }

    override fun validateAddressAndGetMessage(): String? {
        val address = address.get()?.trim()
        // The empty check runs before the format check, so a blank field always gets the "cannot
        // be empty" message.
        if (address.isNullOrEmpty()) {
            return context.getString(R.string.error_cannot_be_empty)
        } else if (!AddressUtil.isValidAddress(address)) {
            return context.getString(R.string.error_address_invalid)
        }
        return null
    }

    override fun validateAccountAndGetMessage(): String? {
        val account = account.get()?.trim()
        if (account.isNullOrEmpty()) {
            return context.getString(R.string.error_cannot_be_empty)
        }
        return null
    }

    /**
     * Always reports support here; subclasses may override it.
     */
    override fun isSupportWebLogin(connectionManager: ConnectionManager): Boolean {
        return true
    }

    /**
     * No-op hooks that subclasses can override to add checks during login.
     */
    override fun validateQueryAll(allAPIs: Map<String, ApiVo>, loginData: LoginData) {}

    override suspend fun validateAfterAuthenticated(connectionManager: ConnectionManager, loginData: LoginData)  {}

    override fun onSuggestConn(authVo: AuthVo, loginData: LoginData, url: String) {
        // Clears the busy state so the screen can ask the user whether to accept the suggested
        // url.
        isProcessing.set(false)
        suggestConnResult.value = SuggestConn(authVo, loginData, url)
    }

    override fun onLoginSuccess(authVo: AuthVo, loginData: LoginData) {
        isProcessing.set(false)
        authResult.value = (authVo to loginData)
    }

    override fun onLoginFail(exception: Exception, loginData: LoginData?) {
        isProcessing.set(false)
        // loginData is null when the failure comes from authByCode.
        exception.printStackTrace()
        loginException.value = LoginException(exception, loginData)
    }

    override fun onOtpError(exception: WebApiException, loginData: LoginData, isSupportTrustDevice: Boolean) {
        isProcessing.set(false)
        otpException.value = OtpException(exception, loginData, isSupportTrustDevice)
    }

    override fun onLoginCancel() {
        isProcessing.set(false)
    }

    /**
     * Exposes the protected onCleared, which destroys the manager.
     */
    fun testOnCleared() {
        onCleared()
    }

    /**
     * Bundles the arguments of onSuggestConn so that acceptSuggestConn and denySuggestConn can
     * hand them back to the manager.
     */
    data class SuggestConn(
        val authVo: AuthVo,
        val loginData: LoginData,
        val url: String,
    )

    data class LoginException(
        val exception: Exception,
        val loginData: LoginData?,
    )

    data class OtpException(
        val exception: WebApiException,
        val loginData: LoginData,
        val isSupportTrustDevice: Boolean
    )
}

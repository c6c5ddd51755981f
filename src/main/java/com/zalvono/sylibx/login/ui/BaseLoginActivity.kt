/*
 * Base login screen that connects a subclass-supplied BaseLoginViewModel to the UI and to the
 * caller. onCreate binds the layout, installs the login navigation graph, seeds the view model
 * from intent extras, and then observes its LiveData. A successful auth goes to the success
 * handler and, when the activity was started for a result, is returned through setResult before
 * finishing. Check-result codes choose between the browser-based web login, a port failure
 * reported to the fail handler, or navigation to the DSM 6 screen. OTP dialog callbacks resubmit
 * the pending login, and subclasses tune the available features through the protected setters.
 */
package com.zalvono.sylibx.login.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MenuItem
import android.view.View
import android.view.View.OnClickListener
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.ui.databinding.ActivityLoginBinding
import com.zalvono.sylibx.login.ui.viewmodel.BaseLoginViewModel
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException

abstract class BaseLoginActivity : AppCompatActivity(), OtpInputDialogFragment.OtpDialogCallBack {
    /**
     * Keys for the intent extras read in onCreate and the result extras written in
     * setAuthResultAndFinish.
     */
    companion object {
        const val REQUEST_CODE_LOGIN = 32
        const val RESULT_KEY_LOGIN_DATA = "login_data"
        const val RESULT_KEY_SID_VO = "sid_vo"
        const val KEY_ACCOUNT = "account"
        const val KEY_ADDRESS = "address"
        const val KEY_IS_HTTPS = "is_https"
        const val RESULT_KEY_SUGGEST_CONN_UNAVAILABLE = "suggest_conn_unavailable"
    }

    /**
     * Called from the loginException observer, and with a null loginData for the invalid-port
     * check result.
     */
    interface OnLoginFailHandler {
        fun handle(exception: Exception, loginData: LoginData?)
    }

    interface OnLoginSuccessHandler {
        fun handle(loginData: LoginData, authVo: AuthVo)
    }

    private var loginSuccessHandler: OnLoginSuccessHandler? = null
    fun setOnLoginSuccessHandler(h: OnLoginSuccessHandler?) {
        loginSuccessHandler = h
    }

    private var loginFailHandler: OnLoginFailHandler? = null
    fun setOnLoginFailHandler(h: OnLoginFailHandler?) {
        loginFailHandler = h
    }

    /**
     * Setting a non-null listener also turns on search-LAN support in the view model, and clearing
     * it turns that support off.
     */
    private var searchLanClickListener: OnClickListener? = null
    fun setOnSearchLanClickListener(h: OnClickListener?) {
        searchLanClickListener = h
        setSupportSearchLan(h != null)
    }

    private lateinit var binding: ActivityLoginBinding
    protected abstract val viewModel: BaseLoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_login)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        (supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment)
            .navController.setGraph(R.navigation.login_navigation, Bundle())

        // A missing KEY_IS_HTTPS extra reads as false; missing strings become null in the view
        // model.
        intent?.extras?.also {
            val address = it.getString(KEY_ADDRESS)
            val account = it.getString(KEY_ACCOUNT)
            val isHttps = it.getBoolean(KEY_IS_HTTPS)
            viewModel.address.set(address)
            viewModel.account.set(account)
            viewModel.isHttps.set(isHttps)

            //Address is given, so let the user input the account directly
            if (!address.isNullOrEmpty()) {
                viewModel.setAutoInputAddress(true)
                if (!account.isNullOrEmpty()) {
                    //When account is not empty, it means this is a reauth
                    viewModel.setReAuthenticating(true)
                }
            }
        }

        // Null results are skipped. callingActivity is non-null only when the activity was started
        // for a result, so in any other launch only the handler sees the success.
        viewModel.authResult.observe(this, {
            if (it == null) return@observe
            val authVo = it.first
            val loginData = it.second
            loginSuccessHandler?.handle(loginData, authVo)
            if (callingActivity != null) {
                setAuthResultAndFinish(loginData, authVo)
            }
        })
        viewModel.loginException.observe(this, {
            if (it == null) return@observe
            loginFailHandler?.handle(it.exception, it.loginData)
        })

        // Any code not listed here falls through the when and does nothing.
        viewModel.checkResultCode.observe(this, {
            when (it) {
                BaseLoginViewModel.RESULT_SIGN_IN_CHECK_WEB_LOGIN -> {
                    onLaunchWebLogin()
                    launchWebLogin()
                }
                // The processing flag is cleared before reporting, because no login attempt
                // continues after this result.
                BaseLoginViewModel.RESULT_SIGN_IN_CHECK_WEB_LOGIN_INVALID_PORT -> {
                    viewModel.isProcessing.set(false)
                    loginFailHandler?.handle(WebApiException(WebApiErrorCode.WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID.code), null)
                }
                // fall back to DSM 6 login
                BaseLoginViewModel.RESULT_SIGN_IN_CHECK_DSM6 -> {
                    viewModel.isProcessing.set(false)
                    loginDsm6()
                }
            }
        })

        viewModel.suggestConnResult.observe(this, {
            if (it == null) return@observe
            showSuggestConnDialog(it)
        })
    }

    open fun onLaunchWebLogin() {}

    /**
     * This reuses the LoginData carried by the pending OTP exception, adds the code and the trust
     * choice, and restarts the login. With no pending OTP exception, the input is ignored.
     */
    override fun onOtpTextInput(input: String, isTrust: Boolean) {
        val ex = viewModel.otpException.value ?: return
        val loginData = ex.loginData
        loginData.otpCode = input
        loginData.isTrustDevice = isTrust
        viewModel.startLogin(loginData)
    }

    override fun onOtpCancel() {
        viewModel.cancelLogin()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow goes through onBackPressed, so an in-progress login is cancelled
        // first; super still runs afterward.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // A true result from cancelLogin consumes the back press, so the activity stays open;
        // otherwise the default back behaviour closes it.
        if (viewModel.cancelLogin()) {
            return
        }
        super.onBackPressed()
    }

    fun clickSearchLan(view: View) {
        searchLanClickListener?.onClick(view)
    }

    protected open fun setAuthResultAndFinish(loginData: LoginData, authVo: AuthVo) {
        val data = Intent()
        data.putExtra(RESULT_KEY_LOGIN_DATA, loginData)
        data.putExtra(RESULT_KEY_SID_VO, authVo)
        // The flag comes from the view model for this particular loginData, so the caller receives
        // it alongside the auth result.
        data.putExtra(RESULT_KEY_SUGGEST_CONN_UNAVAILABLE, viewModel.isSuggestConnUnavailable(loginData))
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    protected fun setSupportRememberMe(isSupport: Boolean) {
        viewModel.isSupportRememberMe.set(isSupport)
    }

    protected fun setSupportHttp(isSupport: Boolean) {
        viewModel.isSupportHttp.set(isSupport)
    }

    protected fun setSupportGuest(isSupport: Boolean) {
        viewModel.isSupportGuest.set(isSupport)
    }

    protected fun setSupportSearchLan(isSupport: Boolean) {
        viewModel.isSupportSearchLan.value = isSupport
    }

    protected fun setAddressHint(@StringRes resId: Int) {
        viewModel.addressHintRes.value = resId
    }

    private fun showAlertDialog(title: String? = null, message: String) {
        val builder = AlertDialog.Builder(this).setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.str_ok, null)
        if (title != null) {
            builder.setTitle(title)
        }
        builder.create().show()
    }

    /**
     * Registered in a property initializer, so registration happens during construction, before
     * the activity starts, as the Activity Result API requires. The returned intent's data URI,
     * which may be null, is handed to authByCode.
     */
    private val launcher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        viewModel.authByCode(result.data?.data)
    }

    /**
     * When no app can handle the web-login intent, the processing flag is reset and an error
     * dialog is shown in place of the browser.
     */
    private fun launchWebLogin() {
        try {
            viewModel.launchWebLogin(launcher)
        } catch (e: ActivityNotFoundException) {
            viewModel.isProcessing.set(false)
            showAlertDialog(getString(R.string.error_no_browser_found), getString(R.string.sign_in_error_no_browser))
        }
    }

    private fun loginDsm6() {
        findNavController(R.id.nav_host).navigate(R.id.action_to_dsm_6)
    }

    private fun showSuggestConnDialog(suggestConn: BaseLoginViewModel.SuggestConn) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.suggest_external_conn_confirm_title)
            .setMessage(R.string.suggest_external_conn_confirm_msg)
            .setPositiveButton(R.string.suggest_external_conn_yes) { _, _ ->
                viewModel.acceptSuggestConn(suggestConn)
            }
            .setNegativeButton(R.string.suggest_external_conn_no) { _, _ ->
                viewModel.denySuggestConn(suggestConn)
            }
            .create()

        dialog.show()
        // The message view is looked up after show(), once the dialog's layout exists. It may
        // still be null, hence the safe call.
        val textView = dialog.findViewById<TextView>(android.R.id.message)
        textView?.buildLink(
            getString(R.string.suggest_external_conn_confirm_msg), "{0}", suggestConn.url
        )
    }

    /**
     * Swaps the placeholder for newValue and marks that span clickable. The span starts at the
     * placeholder's index in the original message, so only its first occurrence is covered.
     * Example: in "Use {0} now" the placeholder sits at index 4, and a 9-character URL gives a
     * span from 4 to 13. If the placeholder is absent, start is -1 and the text is left untouched.
     */
    private fun TextView.buildLink(
        message: String,
        oldValue: String,
        newValue: String,
        clickListener: OnClickListener? = null
    ) {
        val start = message.indexOf(oldValue)
        val content = message.replace(oldValue, newValue)
        val end = start + newValue.length
        if (start < 0 || end < 0) return
        val spanString = SpannableStringBuilder(content)
        // The span takes the primary colour and drops the underline. A click only reaches
        // clickListener, which defaults to null.
        spanString.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.color = ContextCompat.getColor(this@BaseLoginActivity, com.zalvono.sylibx.login.R.color.colorPrimary)
            }

            override fun onClick(widget: View) {
                clickListener?.onClick(widget)
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        this.text = spanString
        // Without LinkMovementMethod, the TextView would not deliver touches to the ClickableSpan.
        movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * The test* methods expose protected members, including onActivityResult, to callers outside
     * the class.
     */
    fun testOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        onActivityResult(requestCode, resultCode, data)
    }

    fun testSetAuthResultAndFinish(loginData: LoginData, authVo: AuthVo) {
        setAuthResultAndFinish(loginData, authVo)
    }

    fun testSetSupportRememberMe(isSupport: Boolean) {
        setSupportRememberMe(isSupport)
    }

    fun testSetSupportHttp(isSupport: Boolean) {
        setSupportHttp(isSupport)
    }

    fun testSetSupportGuest(isSupport: Boolean) {
        setSupportGuest(isSupport)
    }

    fun testSetAddressHint(@StringRes resId: Int) {
        setAddressHint(resId)
    }
}

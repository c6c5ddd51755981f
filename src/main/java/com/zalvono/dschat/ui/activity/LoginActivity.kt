package com.zalvono.dschat.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.zalvono.dschat.App
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.ui.BaseLoginActivity
import com.zalvono.sylibx.login.ui.viewmodel.BaseLoginViewModel
import com.zalvono.sylibx.switchaccount.core.ui.util.LoginErrorUtil
import com.zalvono.sylibx.sycertificatemanager.util.AbstractCertificateUtil

/**
 * The app's sign-in screen. On success it keeps the account and goes (back) to [MainActivity];
 * on failure it explains the error, offering to trust an unknown server certificate and retry.
 */
class LoginActivity : BaseLoginActivity() {

    override val viewModel: BaseLoginViewModel by lazy {
        ViewModelProvider(this)[BaseLoginViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setOnLoginSuccessHandler(object : OnLoginSuccessHandler {
            override fun handle(loginData: LoginData, authVo: AuthVo) {
                onLoginSuccess(loginData)
            }
        })
        setOnLoginFailHandler(object : OnLoginFailHandler {
            override fun handle(exception: Exception, loginData: LoginData?) {
                onLoginFail(exception, loginData)
            }
        })
    }

    private fun onLoginSuccess(loginData: LoginData) {
        PreferencesHelper(this, Gson()).account = loginData
        App.getInstance(this).createUserComponent(this)
        // Started for a result, the base class returns the result and finishes.
        if (callingActivity == null) {
            startActivity(
                Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
            finish()
        }
    }

    private fun onLoginFail(exception: Exception, loginData: LoginData?) {
        val retryOnTrust = object : AbstractCertificateUtil.CallBack {
            override fun onCertificateTrusted() {
                loginData?.let { viewModel.startLogin(it) }
            }
        }
        LoginErrorUtil.showErrorWithRecord(
            this,
            exception,
            true,
            retryOnTrust,
            loginData,
            CertificateManageActivity::class.java,
            LoginActivity::class.java,
        )
    }
}

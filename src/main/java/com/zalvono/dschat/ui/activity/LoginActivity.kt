package com.zalvono.dschat.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.zalvono.dschat.App
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.data.remote.SynoSharedPrefsCookiePersistor
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.login.ui.BaseLoginActivity
import com.zalvono.sylibx.login.ui.viewmodel.BaseLoginViewModel
import com.zalvono.sylibx.switchaccount.core.history.HistoryRecordStore
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecord
import com.zalvono.sylibx.switchaccount.core.ui.util.LoginErrorUtil
import com.zalvono.sylibx.sycertificatemanager.util.AbstractCertificateUtil
import okhttp3.Cookie
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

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
                onLoginSuccess(loginData, authVo)
            }
        })
        setOnLoginFailHandler(object : OnLoginFailHandler {
            override fun handle(exception: Exception, loginData: LoginData?) {
                onLoginFail(exception, loginData)
            }
        })
    }

    /**
     * Keeps the account and its session cookie for the app's client, then queries the server's
     * API table and the signed-in user before going on.
     */
    private fun onLoginSuccess(loginData: LoginData, authVo: AuthVo) {
        PreferencesHelper(this, Gson()).account = loginData
        HistoryRecordStore(this).add(HistoryRecord(loginData.userInputAddress, loginData.account, loginData.isHttps))
        val baseUrl = loginData.baseUrl
        if (baseUrl != null && authVo.sid != null) {
            val cookie = Cookie.Builder().name("id").value(authVo.sid).hostOnlyDomain(SynoLoginUtil.parseRealUrl(baseUrl).host).path("/").build()
            SynoSharedPrefsCookiePersistor(this).saveAll(listOf(cookie))
        }
        val component = App.getInstance(this).createUserComponent(this) ?: return
        component.accountManager().queryApis().flatMap { component.accountManager().fetchMe() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Started for a result, the base class returns the result and finishes.
                if (callingActivity == null) {
                    startActivity(
                        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    )
                    finish()
                }
            }, { onLoginFail(it as? Exception ?: Exception(it), loginData) })
    }

    private fun onLoginFail(exception: Exception, loginData: LoginData?) {
        val retryOnTrust = object : AbstractCertificateUtil.CallBack {
            override fun onCertificateTrusted() {
                // Failed before a password was given (the address step): check the server again.
                loginData?.let { if (it.password == null) viewModel.startCheckSupportWebLogin() else viewModel.startLogin(it) }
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

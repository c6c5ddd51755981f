package com.zalvono.dschat.ui.presenter

import android.app.Activity
import android.content.Intent
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.zalvono.dschat.App
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.data.remote.SynoSharedPrefsCookiePersistor
import com.zalvono.dschat.ui.activity.LoginActivity
import com.zalvono.sylibx.login.LoginManager
import com.zalvono.sylibx.login.interfaces.LogoutHandler
import com.zalvono.sylibx.login.model.LoginData
import javax.inject.Inject
import kotlinx.coroutines.GlobalScope

/**
 * The account part of the settings screen: the signed-in account and signing out.
 */
class PrefInfoPresenter @Inject constructor(private val preferencesHelper: PreferencesHelper) {

    /** The signed-in account's name, or null when none is stored. */
    val accountName: String?
        get() = preferencesHelper.account?.account

    /** The address the user typed to sign in, or null when no account is stored. */
    val address: String?
        get() = preferencesHelper.account?.userInputAddress

    /**
     * Signs out of the server (the session cookies are dropped once it answered), forgets the
     * account and its key pair, and opens sign-in in place of [activity]'s task.
     */
    fun logout(activity: Activity) {
        val account = preferencesHelper.account ?: return
        val cookieJar = PersistentCookieJar(SetCookieCache(), SynoSharedPrefsCookiePersistor(activity))
        val handler = object : LogoutHandler {
            override fun onLogoutSuccess(loginData: LoginData) = cookieJar.clear()

            override fun onLogoutFail(exception: Exception, loginData: LoginData) = cookieJar.clear()
        }
        LoginManager(activity, GlobalScope, logoutHandler = handler).logout(account, cookieJar)
        preferencesHelper.account = null
        preferencesHelper.keyPair = null
        App.getInstance(activity).createUserComponent(activity)
        activity.startActivity(
            Intent(activity, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        activity.finish()
    }
}

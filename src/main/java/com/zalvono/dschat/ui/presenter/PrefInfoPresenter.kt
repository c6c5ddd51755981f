package com.zalvono.dschat.ui.presenter

import android.app.Activity
import com.zalvono.dschat.data.local.PreferencesHelper
import javax.inject.Inject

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
     * Signs out of the server, forgets the account's session and data, and opens sign-in from
     * [activity].
     */
    fun logout(activity: Activity) {
        TODO("GAPS §9")
    }
}

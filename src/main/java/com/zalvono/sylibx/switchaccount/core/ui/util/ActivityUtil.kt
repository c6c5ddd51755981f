package com.zalvono.sylibx.switchaccount.core.ui.util

import android.app.Activity
import android.content.Intent
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.ui.BaseLoginActivity

object ActivityUtil {
    /**
     * Opens [loginActivityClass] for a result (request [BaseLoginActivity.REQUEST_CODE_LOGIN]),
     * pre-filled with the address, account and HTTPS flag of [loginData] when given.
     */
    @JvmStatic
    fun navigateToLoginActivity(
        activity: Activity,
        loginData: LoginData?,
        loginActivityClass: Class<out BaseLoginActivity>
    ) {
        val intent = Intent(activity, loginActivityClass)
        if (loginData != null) {
            intent.putExtra(BaseLoginActivity.KEY_ADDRESS, loginData.userInputAddress)
                .putExtra(BaseLoginActivity.KEY_ACCOUNT, loginData.account)
                .putExtra(BaseLoginActivity.KEY_IS_HTTPS, loginData.isHttps)
        }
        activity.startActivityForResult(intent, BaseLoginActivity.REQUEST_CODE_LOGIN)
    }
}

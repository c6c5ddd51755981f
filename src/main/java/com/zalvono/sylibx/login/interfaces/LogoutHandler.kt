package com.zalvono.sylibx.login.interfaces

import com.zalvono.sylibx.login.model.LoginData

/**
 * Receives the outcome of a logout or suspend.
 */
interface LogoutHandler {
    fun onLogoutSuccess(loginData: LoginData)

    fun onLogoutFail(exception: Exception, loginData: LoginData)
}

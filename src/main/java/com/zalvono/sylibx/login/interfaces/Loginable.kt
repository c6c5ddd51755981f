package com.zalvono.sylibx.login.interfaces

import com.zalvono.sylibx.login.model.LoginData

/**
 * Something that can sign in with a [LoginData] and stop a sign-in in progress.
 */
interface Loginable {
    fun createNewConnection(loginData: LoginData)

    fun cancelLogin()
}

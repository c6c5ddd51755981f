package com.zalvono.sylibx.login.interfaces

import com.franmontiel.persistentcookiejar.ClearableCookieJar
import com.zalvono.sylibx.login.model.LoginData

/**
 * Something that can end a session: [logout] ends it for good, [suspend] keeps the device's
 * sign-in so it can be resumed later.
 */
interface Logoutable {
    fun logout(loginData: LoginData, clearableCookieJar: ClearableCookieJar)

    fun suspend(loginData: LoginData, clearableCookieJar: ClearableCookieJar)
}

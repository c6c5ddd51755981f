/*
 * Pairs login data with a retry count that starts at zero.
 */
package com.zalvono.sylibx.login.logout

import com.zalvono.sylibx.login.model.LoginData

data class RetryLogoutData internal constructor(val loginData: LoginData, val retryTime: Int = 0)

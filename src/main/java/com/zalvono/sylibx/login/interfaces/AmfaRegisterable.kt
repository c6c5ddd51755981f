package com.zalvono.sylibx.login.interfaces

import android.content.Context
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.webapi.ConnectionManager

/**
 * Registers this device for sign-in approval (AMFA) on a server the user has just signed in to.
 * Set with LoginManager.initAmfaComponent; failures are logged and never fail the sign-in.
 */
interface AmfaRegisterable {
    suspend fun register(context: Context, connectionManager: ConnectionManager, loginData: LoginData)
}

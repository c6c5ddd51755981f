package com.zalvono.sylibx.login.interfaces

import com.zalvono.sylibx.webapi.ConnectionManager

/**
 * Takes part in the check of whether a server offers web (OAuth code) sign-in.
 */
interface WebLoginHandler {
    /**
     * Whether this app wants to ask [connectionManager]'s server about web sign-in at all.
     */
    fun isSupportWebLogin(connectionManager: ConnectionManager): Boolean

    /**
     * @param isSupportWebLogin the server offers web (OAuth code) sign-in for this app
     * @param isInvalidPortalPort the address reached a port that cannot be used to sign in
     */
    fun onCheckWebLoginSuccess(isSupportWebLogin: Boolean, isInvalidPortalPort: Boolean)
}

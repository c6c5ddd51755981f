package com.zalvono.sylibx.login.util

import android.content.Context
import net.openid.appauth.browser.BrowserDescriptor
import net.openid.appauth.browser.BrowserMatcher
import net.openid.appauth.browser.BrowserSelector

/**
 * Lets AppAuth open the authorization page only in a browser that can show it as a custom tab.
 * The context is taken for symmetry with [isCustomTabsIntentAvailable]; matching needs none.
 */
@Suppress("UNUSED_PARAMETER")
class CustomTabBrowserMatcher(context: Context) : BrowserMatcher {

    override fun matches(descriptor: BrowserDescriptor): Boolean = descriptor.useCustomTab == true

    companion object {
        /**
         * True when at least one installed browser supports custom tabs.
         */
        fun isCustomTabsIntentAvailable(context: Context): Boolean =
            BrowserSelector.getAllBrowsers(context).any { it.useCustomTab == true }
    }
}

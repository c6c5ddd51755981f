package com.zalvono.sylibx.login.util

import android.content.Context
import android.content.pm.PackageManager

/**
 * Facts about the browsers installed on the device.
 */
object BrowserInfoUtil {
    private const val CHROME_PACKAGE = "com.android.chrome"

    /**
     * True when Chrome is installed and enabled.
     */
    fun isChromeAvailable(context: Context): Boolean {
        return try {
            context.packageManager.getApplicationInfo(CHROME_PACKAGE, 0).enabled
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}

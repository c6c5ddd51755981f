package com.zalvono.sylibx.passcode.utils

/**
 * Time source of the passcode expiration check (wall-clock milliseconds).
 */
object ConfigProvider {
    @JvmStatic
    fun getCurrentTime(): Long = System.currentTimeMillis()
}

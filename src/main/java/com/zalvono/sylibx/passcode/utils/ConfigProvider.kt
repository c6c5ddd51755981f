package com.zalvono.sylibx.passcode.utils

/**
 * Time source of the passcode expiration check (wall-clock milliseconds); [clock] can be replaced.
 */
object ConfigProvider {
    @JvmStatic
    var clock: () -> Long = System::currentTimeMillis

    @JvmStatic
    fun getCurrentTime(): Long = clock()
}

/*
 * Exception with a fixed message, plus a constant API name.
 */
package com.zalvono.sylibx.login.throwable

class BeeNotSupportException : Exception("Bee is not supported by this app") {
    companion object {
        const val BEE_UNIQUE_API_NAME = "SYNO.Bee.Available"
    }
}

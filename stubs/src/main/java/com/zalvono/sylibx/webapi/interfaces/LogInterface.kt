/*
 * Stand-in for the maker's outside web-API library (sylibx webapi), which no registry serves. Only
 * what this project's callers use (plus what the library itself needs).
 */
package com.zalvono.sylibx.webapi.interfaces

/** Gives a class a log tag: its simple name (its full name if it is anonymous). */
interface LogInterface {
    @Suppress("PropertyName")
    val TAG: String
        get() = javaClass.simpleName.ifEmpty { javaClass.name }
}

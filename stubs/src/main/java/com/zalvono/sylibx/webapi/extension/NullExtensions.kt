/*
 * Stand-in for the maker's outside web-API library (sylibx webapi), which no registry serves. Only
 * what this project's callers use (plus what the library itself needs).
 */
package com.zalvono.sylibx.webapi.extension

/**
 * @return this value, known not to be null
 * @throws NullPointerException if it is null
 */
fun <T> T?.require(): T = this ?: throw NullPointerException("Required value was null.")

/*
 * Stand-in for the maker's outside web-API library (sylibx webapi), which no registry serves. Only
 * what this project's callers use (plus what the library itself needs).
 */
package com.zalvono.sylibx.webapi.vo

/**
 * The envelope of every web-API answer: `{"success": true, "data": {...}}` or
 * `{"success": false, "error": {"code": 119}}`.
 */
open class BaseVo<T>(
    val success: Boolean = false,
    val data: T,
    val error: ErrorVo? = null,
) {
    /** The failure of an answer: its DSM error code (see WebApiErrorCode). */
    class ErrorVo(val code: Int = 0)
}

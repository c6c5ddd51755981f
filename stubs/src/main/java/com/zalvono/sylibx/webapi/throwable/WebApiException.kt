/*
 * Stand-in for the maker's outside web-API library (sylibx webapi), which no registry serves. Only
 * what this project's callers use (plus what the library itself needs).
 */
package com.zalvono.sylibx.webapi.throwable

import android.content.Context
import java.io.IOException

/**
 * A web-API answer with `success: false`. It is an [IOException] so that OkHttp hands it to the
 * caller when an interceptor throws it.
 *
 * @property code the error code as the server sent it (kept even when no constant has it)
 */
open class WebApiException(val code: Int) : IOException("Web API error ") {

    /** The named error; [WebApiErrorCode.WEBAPI_ERR_UNKNOWN] for a code not listed. */
    val webApiErrorCode: WebApiErrorCode = WebApiErrorCode.fromCode(code)

    /** @return a message for the user. */
    open fun getMessage(context: Context): String = webApiErrorCode.description
}

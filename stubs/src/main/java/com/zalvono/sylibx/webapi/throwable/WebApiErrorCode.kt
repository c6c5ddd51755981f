/*
 * Stand-in for the maker's outside web-API library (sylibx webapi), which no registry serves. Only
 * what this project's callers use (plus what the library itself needs).
 */
package com.zalvono.sylibx.webapi.throwable

/**
 * The DSM web-API error codes: 1xx are common to every API, 4xx belong to sign-in
 * (SYNO.API.Auth). The codes of [WEBAPI_ERR_BEE_OS_NOT_SUPPORT] and
 * [WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID] are this stand-in's own choice; the stand-in server uses
 * the same.
 *
 * @property code the number the server sends in `error.code`
 * @property isOtpError true if the user is to enter (again) a one-time code
 * @property description an English description of the error
 */
enum class WebApiErrorCode(
    val code: Int,
    val isOtpError: Boolean,
    val description: String,
) {
    WEBAPI_ERR_UNKNOWN(100, false, "Unknown error."),
    WEBAPI_ERR_BAD_REQUEST(101, false, "The request names no API, method or version."),
    WEBAPI_ERR_NO_SUCH_API(102, false, "The requested API does not exist."),
    WEBAPI_ERR_NO_SUCH_METHOD(103, false, "The requested method does not exist."),
    WEBAPI_ERR_NOT_SUPPORTED_VERSION(104, false, "The requested version is not supported."),
    WEBAPI_ERR_NO_PERMISSION(105, false, "This session has no permission for the request."),
    WEBAPI_ERR_SESSION_TIMEOUT(106, false, "The session timed out. Please sign in again."),
    WEBAPI_ERR_SESSION_INTERRUPTED(107, false, "The session was ended by another sign-in."),
    WEBAPI_ERR_SID_NOT_FOUND(119, false, "The session was not found. Please sign in again."),
    WEBAPI_ERR_INVALID_PARAMETER(120, false, "A parameter is not valid."),
    WEBAPI_ERR_IP_NOT_MATCHED(150, false, "The request comes from another IP address than the sign-in."),
    WEBAPI_ERR_BEE_OS_NOT_SUPPORT(170, false, "This app does not support this server's system."),
    WEBAPI_AUTH_ERR_INVALID(400, false, "Incorrect account or password."),
    WEBAPI_AUTH_ERR_ACCOUNT_DISABLED(401, false, "This account is disabled."),
    WEBAPI_AUTH_ERR_PERMISSION_DENIED(402, false, "This account may not use this service."),
    WEBAPI_AUTH_ERR_OTP_REQUIRED(403, true, "Enter the verification code."),
    WEBAPI_AUTH_ERR_OTP_INVALID(404, true, "The verification code is incorrect."),
    WEBAPI_AUTH_ERR_OTP_ENFORCED(406, false, "Two-step verification must be set up for this account first."),
    WEBAPI_AUTH_ERR_IP_BLOCKED(407, false, "This IP address has been blocked after too many failed sign-ins."),
    WEBAPI_AUTH_ERR_PASSWORD_EXPIRED_CANNOT_CHANGE(408, false, "The password has expired and cannot be changed."),
    WEBAPI_AUTH_ERR_PASSWORD_EXPIRED(409, false, "The password has expired."),
    WEBAPI_AUTH_ERR_PASSWORD_MUST_CHANGE(410, false, "The password must be changed."),
    WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID(420, false, "Sign-in is not allowed on this port.");

    companion object {
        /** @return the constant with this code, or [WEBAPI_ERR_UNKNOWN] if none has it. */
        @JvmStatic
        fun fromCode(code: Int): WebApiErrorCode = entries.firstOrNull { it.code == code } ?: WEBAPI_ERR_UNKNOWN
    }
}

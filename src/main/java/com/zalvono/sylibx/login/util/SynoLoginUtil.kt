/*
 * Reads the app's own manifest meta-data to configure login, and turns a typed address into the
 * URLs to try. Each getter asks PackageManager for this package's ApplicationInfo with
 * GET_META_DATA on every call, and nothing is cached. A missing package or key gives null or a
 * fixed default for that key, except getMetaString, which throws MetaDataNotFoundError.
 * getPossibleUrlList either builds one URL on a custom default port or, when none is set, defers
 * to ConnectData using the SRM and DSM flags.
 */
package com.zalvono.sylibx.login.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.zalvono.sylib.data.SynoURL
import com.zalvono.sylib.syapi.webapi.data.ConnectData
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil
import com.zalvono.sylibx.login.throwable.MetaDataNotFoundError
import java.net.URL
import okhttp3.HttpUrl

object SynoLoginUtil {

    private const val SESSION = "loginAuthSession"
    private const val DEVICE_SUFFIX = "loginAuthDeviceSuffix"
    private const val REDIRECT_URI = "loginRedirectUri"
    private const val REDIRECT_URI_APP_LINK = "loginRedirectUriAppLink"
    private const val HTTP_CUSTOM_DEFAULT_PORT = "loginCustomDefaultHttpPort"
    private const val HTTPS_CUSTOM_DEFAULT_PORT = "loginCustomDefaultHttpsPort"
    private const val LOGIN_WITH_WEBVIEW = "loginWithWebView"
    private const val SUPPORT_SRM_LOGIN = "supportSRMLogin"
    private const val SUPPORT_DSM_LOGIN = "supportDSMLogin"
    private const val SUPPORT_SYNO_HASH = "supportSynoHash"
    private const val SUPPORT_SUGGEST_CONN = "supportSuggestConn"
    private const val SUPPORT_BEE_STATION = "supportBeeStation"

    fun getPossibleUrlList(context: Context, userInputAddress: String, isHttps: Boolean): List<URL> {
        val result = mutableListOf<URL>()
        // The port key follows the scheme: isHttps true reads loginCustomDefaultHttpsPort, false
        // reads loginCustomDefaultHttpPort; null means the key is absent or the meta-data could
        // not be read.
        val customDefaultPort = if (isHttps) getCustomDefaultHttpsPort(context) else getCustomDefaultHttpPort(context)
        if (customDefaultPort != null) {
            // The same custom port fills both port arguments, so this branch always yields exactly
            // one URL.
            val url = SynoURL.composeValidURL(
                userInputAddress, isHttps, customDefaultPort, customDefaultPort
            ).url
            result.add(url)
        } else {
            // With no custom port, the candidates and their order come entirely from ConnectData,
            // which also receives the SRM and DSM login flags read from meta-data.
            result.addAll(
                ConnectData(
                    userInputAddress,
                    isHttps,
                    getSupportSRMLogin(context),
                    getSupportDSMLogin(context)
                ).possibleUrlList
            )
        }

        return result
    }

    /**
     * Returns baseUrl unchanged unless its host is recognised by RelayUtil.isQuickConnectId;
     * otherwise only the host, and the port when valid, are replaced.
     */
    fun parseRealUrl(baseUrl: HttpUrl): HttpUrl {
        var url = baseUrl

        // handle quick connect url
        if (RelayUtil.isQuickConnectId(url.host)) {
            // Resolution is delegated to RelayUtil, keeping the scheme that baseUrl already has.
            val realUrl = RelayUtil.getRealURL(url.toUrl(), url.isHttps)

            // Rebuilding from the existing URL keeps scheme, path, query and fragment; only host
            // and port change.
            url = url.newBuilder()
                .host(realUrl.host)
                .apply {
                    // an invalid port (e.g. -1 when none is given) keeps the original one
                    try {
                        port(realUrl.port)
                    } catch (_: IllegalArgumentException){}
                }
                .build()
        }

        return url
    }

    fun getRedirectUri(context: Context): String? {
        val appLink = getMetaStringOrNull(context, REDIRECT_URI_APP_LINK)
        // The app-link redirect is used only when it is declared and BrowserInfoUtil reports
        // Chrome available; otherwise the plain redirect is returned, which is null if that key is
        // also absent.
        return if (appLink != null && BrowserInfoUtil.isChromeAvailable(context)) appLink
        else getMetaStringOrNull(context, REDIRECT_URI)
    }

    /**
     * Reads the same SESSION key as getAuthClientId, so both always return the same value; throws
     * MetaDataNotFoundError if it is missing.
     */
    fun getAuthSessionName(context: Context): String = getMetaString(context, SESSION)

    fun getAuthDeviceName(context: Context): String {
        // For example, a model "Pixel 7" with suffix "App" gives "Pixel 7 - App"; throws if the
        // suffix key is missing.
        return "${Build.MODEL} - ${getMetaString(context, DEVICE_SUFFIX)}"
    }

    fun getAuthClientId(context: Context): String = getMetaString(context, SESSION)

    /**
     * @param context
     * @return [Int]: custom default HTTP port from the meta-data, or null if not configured.
     */
    fun getCustomDefaultHttpPort(context: Context): Int? =
        getMetaIntOrNull(context, HTTP_CUSTOM_DEFAULT_PORT)

    /**
     * @param context
     * @return [Int]: custom default HTTPS port from the meta-data, or null if not configured.
     */
    fun getCustomDefaultHttpsPort(context: Context): Int? =
        getMetaIntOrNull(context, HTTPS_CUSTOM_DEFAULT_PORT)

    /**
     * Defaults to true when the key is absent or the meta-data cannot be read.
     */
    fun isLoginWithWebView(context: Context): Boolean =
        getMetaBooleanOrNull(context, LOGIN_WITH_WEBVIEW) ?: true

    /**
     * Custom meta key for apps that support SRM login. False unless set to true.
     */
    private fun getSupportSRMLogin(context: Context): Boolean {
        // A missing key, missing meta-data, or a value that is not a Boolean (such as the string
        // "true") all fall through the safe cast to the early return of false.
        return try {
            context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData
                ?.get(SUPPORT_SRM_LOGIN) as? Boolean
                ?: return false
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Custom meta key for apps that do NOT support DSM login. True unless set to false.
     */
    private fun getSupportDSMLogin(context: Context): Boolean {
        // Same lookup as the SRM flag, but every fallback, including a non-Boolean value, returns
        // true.
        return try {
            context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData
                ?.get(SUPPORT_DSM_LOGIN) as? Boolean
                ?: return true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            true
        }
    }

    /**
     * Any missing, non-Boolean or unreadable value ends as false, either through the early return
     * or after the catch.
     */
    fun isSupportSynoHash(context: Context): Boolean {
        try {
            return context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData
                ?.get(SUPPORT_SYNO_HASH) as? Boolean
                ?: return false
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Get auth suggested connection enabled flag.
     *
     * @return If suggest connection is enabled when login.
     */
    fun isSupportSuggestConn(context: Context): Boolean =
        getMetaBooleanOrNull(context, SUPPORT_SUGGEST_CONN) ?: false

    fun isSupportBeeStation(context: Context): Boolean =
        getMetaBooleanOrNull(context, SUPPORT_BEE_STATION) ?: false

    private fun getMetaString(context: Context, key: String): String {
        return getMetaStringOrNull(context, key)
            ?: throw MetaDataNotFoundError(key)
    }

    /**
     * Bundle.getString yields null both for an absent key and for a value of another type.
     */
    private fun getMetaStringOrNull(context: Context, key: String): String? {
        return try {
            context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData
                ?.getString(key)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    private fun getMetaIntOrNull(context: Context, key: String): Int? {
        return try {
            context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .run {
                    // The containsKey check is needed because Bundle.getInt returns 0 for an
                    // absent key; without it a missing port would read as 0 instead of null.
                    if (metaData != null && metaData.containsKey(key)) metaData?.getInt(key)
                    else null
                }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    private fun getMetaBooleanOrNull(context: Context, key: String): Boolean? {
        return try {
            context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .run {
                    // Likewise getBoolean returns false for an absent key, so this check lets
                    // callers apply their own default, as isLoginWithWebView does with true.
                    if (metaData != null && metaData.containsKey(key)) metaData?.getBoolean(key)
                    else null
                }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }
}

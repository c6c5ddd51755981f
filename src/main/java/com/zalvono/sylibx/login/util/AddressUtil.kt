package com.zalvono.sylibx.login.util

import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Checks and normalises the server addresses users type in ("host", "host:port", a QuickConnect
 * ID, optionally with an http(s):// prefix).
 */
object AddressUtil {
    private val SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")
    private val IPV4 = Regex("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$")

    /**
     * True when the address names a QuickConnect ID rather than a host or an IP address.
     */
    fun isQuickConnectLink(address: String): Boolean {
        val host = hostOf(address) ?: return false
        return !isIpAddress(host) && RelayUtil.isQuickConnectId(host)
    }

    /**
     * Brings an address to the form users type: no scheme, no path, query or fragment, no
     * surrounding blanks. "https://nas.example:5001/x?y" becomes "nas.example:5001".
     */
    fun unifyAddress(address: String): String {
        var result = address.trim().replaceFirst(SCHEME, "")
        val end = result.indexOfFirst { it == '/' || it == '?' || it == '#' }
        if (end >= 0) {
            result = result.substring(0, end)
        }
        return result
    }

    /**
     * True for an IPv4 literal ("192.0.2.1") or an IPv6 literal, with or without brackets.
     */
    fun isIpAddress(host: String): Boolean {
        val value = host.trim()
        if (IPV4.matches(value)) {
            return true
        }
        val ipv6 = value.removePrefix("[").removeSuffix("]")
        if (!ipv6.contains(':') || ipv6.any { !(it.isLetterOrDigit() || it == ':' || it == '.') }) {
            return false
        }
        // OkHttp accepts a bracketed host only if it is a well-formed IPv6 literal.
        return "http://[$ipv6]/".toHttpUrlOrNull() != null
    }

    /**
     * True when the address can be turned into a server URL: a host (or IP address or
     * QuickConnect ID), an optional port in 1..65535, optionally an http(s):// prefix.
     */
    fun isValidAddress(address: String): Boolean {
        val value = address.trim()
        if (value.isEmpty() || value.any { it.isWhitespace() }) {
            return false
        }
        val scheme = SCHEME.find(value)?.value?.lowercase()
        if (scheme != null && scheme != "http://" && scheme != "https://") {
            return false
        }
        val host = hostOf(value) ?: return false
        return host.isNotEmpty()
    }

    /**
     * The host of an address, or null when it cannot be parsed.
     */
    private fun hostOf(address: String): String? {
        val unified = unifyAddress(address)
        if (unified.isEmpty()) {
            return null
        }
        return "http://$unified/".toHttpUrlOrNull()?.host
    }
}

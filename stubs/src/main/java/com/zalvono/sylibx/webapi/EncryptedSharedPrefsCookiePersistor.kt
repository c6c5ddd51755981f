/*
 * Stand-in for the maker's outside web-API library (sylibx webapi), which no registry serves. Only
 * what this project's callers use (plus what the library itself needs). The real one uses
 * EncryptedSharedPreferences, which fails under Robolectric; this one encrypts each cookie with
 * KsHelper (AES-GCM under a key in the app's private preferences).
 */
package com.zalvono.sylibx.webapi

import android.content.Context
import android.content.SharedPreferences
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor
import com.google.gson.Gson
import com.zalvono.sylib.security.KsHelper
import okhttp3.Cookie

/**
 * Keeps cookies in the SharedPreferences file [name], one entry per cookie identity (name, domain,
 * path, secure, host-only), each value an encrypted JSON of the cookie.
 */
class EncryptedSharedPrefsCookiePersistor(context: Context, name: String) : CookiePersistor {

    private val appContext: Context = context.applicationContext ?: context
    private val prefs: SharedPreferences = appContext.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val gson = Gson()

    @Synchronized
    override fun loadAll(): List<Cookie> {
        val cookies = mutableListOf<Cookie>()
        val expired = mutableListOf<String>()
        val now = System.currentTimeMillis()
        for ((key, value) in prefs.all) {
            val cookie = (value as? String)?.let { decode(it) }
            if (cookie == null || cookie.expiresAt < now) {
                expired.add(key)
            } else {
                cookies.add(cookie)
            }
        }
        if (expired.isNotEmpty()) {
            prefs.edit().apply { expired.forEach { remove(it) } }.commit()
        }
        return cookies
    }

    @Synchronized
    override fun saveAll(cookies: Collection<Cookie>) {
        val editor = prefs.edit()
        for (cookie in cookies) {
            val encoded = encode(cookie) ?: continue
            editor.putString(key(cookie), encoded)
        }
        editor.commit()
    }

    @Synchronized
    override fun removeAll(cookies: Collection<Cookie>) {
        val editor = prefs.edit()
        cookies.forEach { editor.remove(key(it)) }
        editor.commit()
    }

    @Synchronized
    override fun clear() {
        prefs.edit().clear().commit()
    }

    private fun key(cookie: Cookie): String =
        "${if (cookie.secure) "https" else "http"}://${cookie.domain}${cookie.path}|${cookie.name}|${cookie.hostOnly}"

    private fun encode(cookie: Cookie): String? {
        val json = gson.toJson(
            StoredCookie(
                cookie.name, cookie.value, cookie.expiresAt, cookie.domain, cookie.path,
                cookie.secure, cookie.httpOnly, cookie.hostOnly,
            )
        )
        // Without a key the cookie is not stored: it is never written in clear text.
        return KsHelper.get(appContext)?.encryptAndEncode(json)
    }

    private fun decode(text: String): Cookie? {
        val json = KsHelper.get(appContext)?.decryptAsString(text) ?: return null
        return try {
            val stored = gson.fromJson(json, StoredCookie::class.java) ?: return null
            Cookie.Builder()
                .name(stored.name ?: return null)
                .value(stored.value ?: "")
                .expiresAt(stored.expiresAt)
                .path(stored.path ?: "/")
                .apply {
                    val domain = stored.domain ?: return null
                    if (stored.hostOnly) hostOnlyDomain(domain) else domain(domain)
                    if (stored.secure) secure()
                    if (stored.httpOnly) httpOnly()
                }
                .build()
        } catch (e: RuntimeException) {
            null
        }
    }

    private class StoredCookie(
        val name: String? = null,
        val value: String? = null,
        val expiresAt: Long = 0,
        val domain: String? = null,
        val path: String? = null,
        val secure: Boolean = false,
        val httpOnly: Boolean = false,
        val hostOnly: Boolean = false,
    )
}

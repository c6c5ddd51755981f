package com.zalvono.dschat.data.remote

import android.content.Context
import android.content.SharedPreferences
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Keeps the app's session cookies in SharedPreferences, one entry per cookie (keyed by scheme,
 * domain, path and name, as a cookie jar identifies a cookie). A cookie is stored as the URL it
 * applies to and its Set-Cookie form, and parsed back from those.
 */
class SynoSharedPrefsCookiePersistor(context: Context) : CookiePersistor {

    private val prefs: SharedPreferences =
        (context.applicationContext ?: context).getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    override fun loadAll(): List<Cookie> = prefs.all.values.mapNotNull { value ->
        (value as? String)?.let { decode(it) }
    }

    override fun saveAll(cookies: Collection<Cookie>) {
        val editor = prefs.edit()
        for (cookie in cookies) {
            editor.putString(keyOf(cookie), encode(cookie))
        }
        editor.apply()
    }

    override fun removeAll(cookies: Collection<Cookie>) {
        val editor = prefs.edit()
        for (cookie in cookies) {
            editor.remove(keyOf(cookie))
        }
        editor.apply()
    }

    override fun clear() {
        prefs.edit().clear().apply()
    }

    private fun keyOf(cookie: Cookie): String = urlOf(cookie) + "|" + cookie.name

    private fun encode(cookie: Cookie): String = urlOf(cookie) + "\n" + cookie.toString()

    /** Null for an entry that no longer parses (it is then dropped from the result). */
    private fun decode(value: String): Cookie? {
        val lineEnd = value.indexOf('\n')
        if (lineEnd < 0) return null
        val url = value.substring(0, lineEnd).toHttpUrlOrNull() ?: return null
        return Cookie.parse(url, value.substring(lineEnd + 1))
    }

    private fun urlOf(cookie: Cookie): String =
        (if (cookie.secure) "https" else "http") + "://" + cookie.domain + cookie.path

    companion object {
        const val PREF_NAME = "CookiePersistence"
    }
}

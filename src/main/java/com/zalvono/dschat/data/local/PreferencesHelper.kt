package com.zalvono.dschat.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.zalvono.dschat.data.key.SyKeyPair
import com.zalvono.dschat.data.model.Api
import com.zalvono.sylib.security.KsHelper
import com.zalvono.sylibx.login.model.LoginData
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The app's settings and the signed-in account, kept in one SharedPreferences file. Objects are
 * stored as JSON; the account (it holds the password or the session keys) is encrypted with
 * [KsHelper] when that is available, as the sign-in library stores its own records.
 */
class PreferencesHelper(context: Context, gson: Gson) {

    private val appContext: Context = context.applicationContext ?: context

    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)

    private val gson: Gson = gson.newBuilder()
        .registerTypeAdapter(HttpUrl::class.java, HttpUrlAdapter.nullSafe())
        .create()

    /** The signed-in account as the sign-in returned it; null when signed out. */
    var account: LoginData?
        get() {
            val stored = prefs.getString(KEY_ACCOUNT, null) ?: return null
            return try {
                gson.fromJson(decrypt(stored), LoginData::class.java)
            } catch (e: JsonParseException) {
                null
            }
        }
        set(value) {
            if (value == null) {
                prefs.edit().remove(KEY_ACCOUNT).apply()
            } else {
                prefs.edit().putString(KEY_ACCOUNT, encrypt(gson.toJson(value))).apply()
            }
        }

    /** The web APIs the server offered at the last info query, by name. */
    val apis: MutableMap<String, Api>?
        get() {
            val json = prefs.getString(KEY_APIS, null) ?: return null
            return try {
                gson.fromJson(json, API_MAP_TYPE.type)
            } catch (e: JsonParseException) {
                null
            }
        }

    fun putApis(apis: Map<String, Api>?) {
        if (apis == null) {
            prefs.edit().remove(KEY_APIS).apply()
        } else {
            prefs.edit().putString(KEY_APIS, gson.toJson(apis, API_MAP_TYPE.type)).apply()
        }
    }

    var keyPair: SyKeyPair?
        get() = prefs.getString(KEY_KEY_PAIR, null)?.let {
            try {
                gson.fromJson(it, SyKeyPair::class.java)
            } catch (e: JsonParseException) {
                null
            }
        }
        set(value) {
            if (value == null) {
                prefs.edit().remove(KEY_KEY_PAIR).apply()
            } else {
                prefs.edit().putString(KEY_KEY_PAIR, gson.toJson(value)).apply()
            }
        }

    /** The signed-in user's id on the server; 0 before it is known. */
    var myUserId: Int
        get() = prefs.getInt(KEY_MY_USER_ID, 0)
        set(value) = prefs.edit().putInt(KEY_MY_USER_ID, value).apply()

    var sendByEnter: Boolean
        get() = prefs.getBoolean(KEY_SEND_BY_ENTER, false)
        set(value) = prefs.edit().putBoolean(KEY_SEND_BY_ENTER, value).apply()

    /** The value of the "image_upload_quality" list; null until the user picks one. */
    var imageUploadQuality: String?
        get() = prefs.getString(KEY_IMAGE_UPLOAD_QUALITY, null)
        set(value) = prefs.edit().putString(KEY_IMAGE_UPLOAD_QUALITY, value).apply()

    /** The value of the "preview_new_message" list; null until the user picks one. */
    var postPreviewMode: String?
        get() = prefs.getString(KEY_POST_PREVIEW_MODE, null)
        set(value) = prefs.edit().putString(KEY_POST_PREVIEW_MODE, value).apply()

    /** "NAME" or "TIME", as the channel comparators take it; "NAME" by default. */
    var sortMethod: String
        get() = prefs.getString(KEY_SORT_METHOD, null) ?: SORT_METHOD_NAME
        set(value) = prefs.edit().putString(KEY_SORT_METHOD, value).apply()

    /** An AppCompatDelegate night mode; follows the system by default. */
    var darkMode: Int
        get() = prefs.getInt(KEY_DARK_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        set(value) = prefs.edit().putInt(KEY_DARK_MODE, value).apply()

    /** Whether the server allows channel encryption (false until the server says so). */
    fun allowEncryption(): Boolean = prefs.getBoolean(KEY_ALLOW_ENCRYPTION, false)

    fun setAllowEncryption(allow: Boolean) {
        prefs.edit().putBoolean(KEY_ALLOW_ENCRYPTION, allow).apply()
    }

    /** The key shared with the server by the SAS key exchange (Base64), used to decrypt pushes. */
    fun getSasShareKey(): String? = prefs.getString(KEY_SAS_SHARE_KEY, null)

    fun setSasShareKey(key: String?) {
        prefs.edit().putString(KEY_SAS_SHARE_KEY, key).apply()
    }

    private fun encrypt(json: String): String = try {
        KsHelper.get(appContext)?.encryptAndEncode(json) ?: json
    } catch (e: Exception) {
        json
    }

    private fun decrypt(stored: String): String = try {
        KsHelper.get(appContext)?.decryptAsString(stored) ?: stored
    } catch (e: Exception) {
        stored
    }

    /** Writes an HttpUrl as its string form (the default reflection form cannot be read back). */
    private object HttpUrlAdapter : TypeAdapter<HttpUrl>() {
        override fun write(out: JsonWriter, value: HttpUrl) {
            out.value(value.toString())
        }

        override fun read(reader: JsonReader): HttpUrl? {
            if (reader.peek() != JsonToken.STRING) {
                reader.skipValue()
                return null
            }
            return reader.nextString().toHttpUrlOrNull()
        }
    }

    companion object {
        const val PREF_FILE_NAME = "dschat_preferences"
        const val SORT_METHOD_NAME = "NAME"
        const val SORT_METHOD_TIME = "TIME"

        private const val KEY_ACCOUNT = "account"
        private const val KEY_APIS = "apis"
        private const val KEY_KEY_PAIR = "key_pair"
        private const val KEY_MY_USER_ID = "my_user_id"
        private const val KEY_SEND_BY_ENTER = "send_by_enter"
        private const val KEY_IMAGE_UPLOAD_QUALITY = "image_upload_quality"
        private const val KEY_POST_PREVIEW_MODE = "preview_new_message"
        private const val KEY_SORT_METHOD = "sort_method"
        private const val KEY_DARK_MODE = "dark_mode_value"
        private const val KEY_ALLOW_ENCRYPTION = "allow_encryption"
        private const val KEY_SAS_SHARE_KEY = "sas_share_key"

        private val API_MAP_TYPE = object : TypeToken<HashMap<String, Api>>() {}
    }
}

/*
 * Stores items of a generic type in a Preferences DataStore, one string entry per item under the
 * key from getKey, serialized with Gson and encrypted through KsHelper. Subclasses supply the
 * DataStore, the Gson type and the key. add and remove write synchronously through runBlocking,
 * and getAll reads the first snapshot, decrypts each value and drops entries that fail to decode.
 */
package com.zalvono.sylibx.login.logout

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.zalvono.sylib.security.KsHelper
import java.io.IOException
import java.lang.reflect.Type
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.runBlocking

abstract class BaseDataStoreRepository<T>(val context: Context) {

    /**
     * A null string deletes the key instead of storing anything.
     */
    private fun saveToPreferences(key: Preferences.Key<String>, dataString: String?) = runBlocking {
        context.getDataStore().edit { preferences ->
            if (dataString == null) {
                preferences.remove(key)
            } else {
                preferences[key] = dataString
            }
        }
    }

    private fun saveData(key: String, data: T) {
        var dataString: String? = null
        try {
            val ksHelper = KsHelper.get(context)
            // If there is no helper, the helper returns null, or it throws, nothing is stored: the
            // login data is never kept as plain JSON.
            if (ksHelper != null) dataString = ksHelper.encryptAndEncode(Gson().toJson(data))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (dataString != null) saveToPreferences(stringPreferencesKey(key), dataString)
    }

    /**
     * If there is no helper, or it returns null, the stored text is parsed as JSON unchanged; any
     * exception yields null, so getAll skips that entry.
     */
    private fun decrypt(dataString: String): T? {
        return try {
            var jsonString = dataString
            val ksHelper = KsHelper.get(context)
            if (ksHelper != null) jsonString = ksHelper.decryptAsString(dataString) ?: jsonString
            Gson().fromJson<T>(jsonString, getTypeToken())
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Every value is cast to String, so the store must hold only string entries for this to
     * succeed.
     */
    private fun loadAllFromPreferences(): Map<Preferences.Key<*>, String>? = runBlocking {
        context.getDataStore().data
            .catch { exception ->
                // Read failures fall back to empty preferences; other errors propagate
                if (exception is IOException) {
                    Log.e("loadFromPreferences", "Error reading preferences datastore.", exception)
                    exception.printStackTrace()
                    emit(emptyPreferences())
                } else {
                    throw exception
                }
            }
            .firstOrNull()?.asMap()?.mapValues { it.value as String }
    }

    protected fun remove(key: Preferences.Key<String>) = runBlocking<Unit> {
        context.getDataStore().edit {
            if (it.contains(key)) {
                it.remove(key)
            }
        }
    }

    protected fun add(data: T) = saveData(getKey(data), data)

    /**
     * Deletes by the same key that add used, so getKey must give the same key for the same item.
     */
    protected fun remove(data: T) = remove(stringPreferencesKey(getKey(data)))

    internal fun getAll(): List<T> = loadAllFromPreferences()?.values?.mapNotNull { decrypt(it) } ?: emptyList()

    protected abstract fun Context.getDataStore(): DataStore<Preferences>

    protected abstract fun getTypeToken(): Type

    /**
     * Items with equal keys overwrite each other, keeping only the last one added.
     */
    abstract fun getKey(data: T): String
}

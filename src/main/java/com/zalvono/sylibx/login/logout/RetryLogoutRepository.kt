/*
 * Keeps retry records for logouts in a preferences DataStore named sylibxLoginRetryLogout, one
 * entry per connection identity. The class supplies its Gson type token, its store and its key
 * function to BaseDataStoreRepository. Callers add an entry from a LoginData, re-add it with a
 * higher count through recordRetryLogoutFail, and remove it by the same LoginData.
 */
@file:JvmName("RetryLogoutRepositoryKt")

package com.zalvono.sylibx.login.logout

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.google.gson.reflect.TypeToken
import com.zalvono.sylibx.login.model.LoginData

import java.lang.reflect.Type

import org.apache.commons.lang3.builder.HashCodeBuilder

internal val Context.retryLogoutStore: DataStore<Preferences> by preferencesDataStore(
    name = "sylibxLoginRetryLogout",
)

class RetryLogoutRepository(context: Context) :
    BaseDataStoreRepository<RetryLogoutData>(context) {
    override fun getTypeToken(): Type = object : TypeToken<RetryLogoutData>() {}.type

    override fun Context.getDataStore(): DataStore<Preferences> = context.retryLogoutStore

    // Address and account are lowercased, so logins that differ only in case, or only in password
    // or other fields, get the same key.
    private fun getKey(loginData: LoginData) = HashCodeBuilder(17, 31)
        .append(loginData.userInputAddress.lowercase())
        .append(loginData.account.lowercase())
        .append(loginData.isHttps)
        .toHashCode()
        .toString()

    override fun getKey(data: RetryLogoutData): String = getKey(data.loginData)

    fun remove(loginData: LoginData) = remove(stringPreferencesKey(getKey(loginData)))

    fun add(loginData: LoginData) = add(RetryLogoutData(loginData))

    // Writes a fresh record with the count raised by one, so a record at retryTime 2 is stored
    // again at 3 under the same key.
    fun recordRetryLogoutFail(data: RetryLogoutData) =
        add(RetryLogoutData(data.loginData, data.retryTime + 1))
}

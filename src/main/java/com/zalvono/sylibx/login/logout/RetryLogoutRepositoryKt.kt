@file:JvmName("RetryLogoutRepositoryKt")

package com.zalvono.sylibx.login.logout

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Saved retry entries are kept under this store name, so changing it loses them.
 */
internal val Context.retryLogoutStore: DataStore<Preferences> by preferencesDataStore(
    name = "sylibxLoginRetryLogout",
)

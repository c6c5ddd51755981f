/*
 * Keeps a newest-first list of HistoryRecord values as one Gson JSON string under a single
 * SharedPreferences key. Each synchronized mutator reads the whole list through getAll, rebuilds
 * it and passes it to save. This means add and remove calls on one instance cannot interleave
 * their read and write.
 */
package com.zalvono.sylibx.switchaccount.core.history

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecord

/**
 * The sign-in history, newest first, kept as JSON in SharedPreferences.
 */
class HistoryRecordStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    @Synchronized
    fun getAll(): List<HistoryRecord> {
        // No key means nothing was ever saved, so an empty list is returned instead of parsing
        // null.
        val json = prefs.getString(KEY_RECORDS, null) ?: return emptyList()
        val type = object : TypeToken<List<HistoryRecord>>() {}.type
        return gson.fromJson<List<HistoryRecord>>(json, type) ?: emptyList()
    }

    /** Records a sign-in: [record] moves to (or is added at) the front. */
    @Synchronized
    fun add(record: HistoryRecord) {
        // Equality is the data-class equality of address, account and HTTPS flag, so adding a
        // known record drops its old copy; e.g. [a, b] plus b gives [b, a].
        save(listOf(record) + getAll().filter { it != record })
    }

    @Synchronized
    fun remove(record: HistoryRecord) {
        save(getAll().filter { it != record })
    }

    private fun save(records: List<HistoryRecord>) {
        prefs.edit().putString(KEY_RECORDS, gson.toJson(records)).apply()
    }

    private companion object {
        const val PREFS_NAME = "sylibx_switchaccount_history"
        const val KEY_RECORDS = "records"
    }
}

/*
 * Group key and summary flag, applied to a NotificationCompat builder.
 */
package com.zalvono.dschat.data.local

import androidx.core.app.NotificationCompat

data class NotificationGroup(val key: String? = null, val isSummary: Boolean = false) {

    fun attachToBuilder(builder: NotificationCompat.Builder) {
        key?.let { builder.setGroup(it) }
        // Unlike the key, the flag is always written, so EMPTY sets summary to false.
        builder.setGroupSummary(isSummary)
    }

    companion object {
        @JvmStatic
        val EMPTY = NotificationGroup()
    }
}

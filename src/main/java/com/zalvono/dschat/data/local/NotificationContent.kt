/*
 * Optional title, text and tap intent for a notification. attachToBuilder sets only the non-null
 * values, so EMPTY leaves the builder unchanged.
 */
package com.zalvono.dschat.data.local

import android.app.PendingIntent
import androidx.core.app.NotificationCompat

data class NotificationContent(
    val title: String? = null,
    val text: String? = null,
    val intent: PendingIntent? = null
) {

    fun attachToBuilder(builder: NotificationCompat.Builder) {
        title?.let { builder.setContentTitle(it) }
        text?.let { builder.setContentText(it) }
        intent?.let { builder.setContentIntent(it) }
    }

    companion object {
        val EMPTY = NotificationContent()
    }
}

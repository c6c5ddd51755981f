package com.zalvono.dschat.data.local

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zalvono.dschat.R
import javax.inject.Inject

/**
 * Posts and removes the app's chat notifications. Every notification goes to the one channel
 * [channelId]; a notification is addressed by its tag and id (see NotificationTag).
 */
class NotificationHelper @Inject constructor(context: Context) {

    private val mContext: Context = context.applicationContext

    private val notificationManager: NotificationManager
        get() = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** The app's notifications now in the status bar. */
    val statusBarNotificationList: List<StatusBarNotification>
        get() = notificationManager.activeNotifications?.toList() ?: emptyList()

    /** Posts (or replaces) the notification with this tag and id. */
    fun show(builder: NotificationCompat.Builder, id: Int, tag: String) {
        notificationManager.notify(tag, id, builder.build())
    }

    fun clear(id: Int, tag: String) {
        notificationManager.cancel(tag, id)
    }

    fun clearAll() {
        notificationManager.cancelAll()
    }

    companion object {
        /** The id of the channel all chat notifications use. */
        const val channelId: String = "chat_message"

        /**
         * A builder on [channelId] (created first when missing) with the content and group
         * applied. A non-null [timeoutMs] makes the notification go away after that many ms.
         */
        @JvmStatic
        @JvmOverloads
        fun newNotificationBuilder(
            context: Context,
            content: NotificationContent,
            group: NotificationGroup,
            timeoutMs: Long? = null,
        ): NotificationCompat.Builder {
            createChannelIfMissing(context)
            val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
            content.attachToBuilder(builder)
            group.attachToBuilder(builder)
            timeoutMs?.let { builder.setTimeoutAfter(it) }
            return builder
        }

        /**
         * False when the app's notifications are off, or when the chat channel exists and the
         * user has set it to "none". A channel not yet created counts as enabled.
         */
        @JvmStatic
        fun isNotificationChannelEnabled(context: Context): Boolean {
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = manager.getNotificationChannel(channelId) ?: return true
            return channel.importance != NotificationManager.IMPORTANCE_NONE
        }

        private fun createChannelIfMissing(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (manager.getNotificationChannel(channelId) != null) return
            val channel = NotificationChannel(
                channelId,
                context.getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = context.getString(R.string.notification_channel_description)
            manager.createNotificationChannel(channel)
        }
    }
}

/*
 * Helpers for notification tests. push builds a post from user 2 with NasServer's PushApis and
 * hands the payload straight to ChatMessagingService.onMessageReceived. shownNotification and
 * lines then read back what the NotificationManager shows, matched by NotificationTag name and
 * MessagingStyle texts.
 */
package com.zalvono.dschat

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.zalvono.dschat.data.service.ChatMessagingService
import com.zalvono.dschat.util.NotificationTag
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import standin.nas.NasPost
import standin.nas.NasServer
import standin.nas.PushApis

/**
 * Shared across calls so each post gets a new id; the same value also fills the post's last field,
 * e.g. the first push gives 101 for both.
 */
private var lastPostId = 100L

/** Bob posts [message]; the stand-in's push of it to alice reaches the app's push entry point. */
fun push(server: NasServer, channelId: Int, message: String, threadId: Long = 0) {
    val post = NasPost(++lastPostId, channelId, threadId, 2, message, lastPostId)
    // When PushApis.payload returns null, nothing is delivered and no notification appears.
    val payload = PushApis.payload(server.state, post, 1) ?: return
    Robolectric.buildService(ChatMessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage(Bundle().apply { putString(ChatMessagingService.KEY_PAYLOAD, payload) }))
}

/** The notification shown for the channel's thread, if any. */
fun shownNotification(channelId: Int, threadId: Long = 0): Notification? =
    RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java).activeNotifications
        .firstOrNull { it.tag == NotificationTag(channelId, threadId).name }?.notification

/**
 * Throws when the notification has no MessagingStyle.
 */
fun Notification.lines(): List<String> =
    NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(this)!!.messages.map { it.text.toString() }

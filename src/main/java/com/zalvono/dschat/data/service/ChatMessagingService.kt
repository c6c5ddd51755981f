package com.zalvono.dschat.data.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zalvono.dschat.util.PushNotificationUtils

/** The push entry point: each message carries one NotificationVo as JSON under [KEY_PAYLOAD]. */
class ChatMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        message.data[KEY_PAYLOAD]?.let { PushNotificationUtils(this).notifyReceivedMessage(it) }
    }

    companion object {
        const val KEY_PAYLOAD = "payload"
    }
}

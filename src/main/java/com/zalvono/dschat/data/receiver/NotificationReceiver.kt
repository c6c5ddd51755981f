/*
 * Routes notification action broadcasts to a clearing call or a background worker. The action and
 * the context must both be present, and unknown actions are ignored. Channel, post and thread ids
 * are read from extras before the action is checked, so every branch sees the same values. A reply
 * is forwarded only when the RemoteInput results carry non-empty text.
 */
package com.zalvono.dschat.data.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import androidx.core.app.RemoteInput

import com.zalvono.dschat.data.worker.NotificationActionWorker
import com.zalvono.dschat.util.PushNotificationUtils

class NotificationReceiver : BroadcastReceiver() {
    companion object {
        // key
        const val KEY_CHANNEL_ID: String = "key_channel_id"
        const val KEY_POST_ID: String = "key_post_id"
        const val KEY_THREAD_ID: String = "key_thread_id"

        // action
        const val ACTION_CLEAR_ONE: String = "clear_one"
        const val ACTION_CLEAR_ALL: String = "clear_all"
        const val ACTION_SNOOZE: String = "snooze"
        const val ACTION_REPLY: String = "reply"
        const val ACTION_COMPLETE_UPDATE: String = "complete_update"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || TextUtils.isEmpty(intent.action) || context == null) {
            return
        }
        // Extras that were never put fall back to 0, so a clear or snooze with no ids still goes
        // ahead using 0 for each missing one.
        val channelId: Int = intent.getIntExtra(KEY_CHANNEL_ID, 0)
        val postId: Long = intent.getLongExtra(KEY_POST_ID, 0)
        val threadId: Long = intent.getLongExtra(KEY_THREAD_ID, 0)
        // Each action string matches one branch only; any other string reaches the empty else and
        // nothing happens.
        when (intent.action) {
            ACTION_CLEAR_ONE -> {
                PushNotificationUtils.clearNotification(context, channelId, threadId)
            }

            ACTION_CLEAR_ALL -> {
                PushNotificationUtils.clearAllNotification(context)
            }

            ACTION_SNOOZE -> {
                NotificationActionWorker.snooze(context, channelId, postId, threadId)
            }

            ACTION_REPLY -> {
                // A missing RemoteInput result or an empty reply ends handling silently.
                val remoteInput: Bundle = RemoteInput.getResultsFromIntent(intent) ?: return
                // RemoteInput results are keyed by the remote input's result key, so the text is
                // found only if the notification's input used this same PushNotificationUtils key.
                val replyMessage: CharSequence? = remoteInput.getCharSequence(PushNotificationUtils.KEY_TEXT_REPLY)
                if (replyMessage.isNullOrEmpty()) {
                    return
                }
                NotificationActionWorker.reply(context, channelId, postId, threadId, replyMessage)
            }
            ACTION_COMPLETE_UPDATE -> {
                NotificationActionWorker.completeUpdate(context)
            }
            else -> {}
        }
    }
}

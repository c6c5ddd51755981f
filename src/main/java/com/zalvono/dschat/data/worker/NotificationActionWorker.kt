/*
 * NotificationActionWorker runs a notification action in the background. The static snooze(),
 * reply() and completeUpdate() methods pack an action name and any channel, post and thread ids
 * into Data. Each then enqueues a one-time work request under TAG. doWork() injects AccountManager
 * from the App's worker component and dispatches on the action. For snooze and reply, it blocks on
 * the account call, then reports the outcome through PushNotificationUtils. The final boolean
 * becomes the work Result.
 */
package com.zalvono.dschat.data.worker

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.zalvono.dschat.App
import com.zalvono.dschat.data.AccountManager
import com.zalvono.dschat.util.PushNotificationUtils
import com.zalvono.dschat.util.WorkManagerUtil
import javax.inject.Inject

/**
 * Runs what the user chose on a notification: snooze the channel, send a reply, or finish an app
 * update. Each call enqueues one independent work request.
 */
class NotificationActionWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    /**
     * Filled in by component.inject(this) in doWork(); reading it before that throws, because it
     * is lateinit.
     */
    @Inject
    lateinit var accountManager: AccountManager

    override fun doWork(): Result {
        // Injection must come before accountManager is used. Without a component, the work fails
        // at once instead of touching an uninitialised property.
        val component = App.getInstance(applicationContext).workerComponent ?: return Result.failure()
        component.inject(this)
        // Missing keys read as 0. The update action carries no ids, so all three stay 0 on that
        // path and go unused.
        val channelId = inputData.getInt(KEY_CHANNEL_ID, 0)
        val postId = inputData.getLong(KEY_POST_ID, 0)
        val threadId = inputData.getLong(KEY_THREAD_ID, 0)
        val done = when (inputData.getString(KEY_ACTION)) {
            // toBlocking().single() holds this worker thread until the call emits. runCatching
            // turns any error into false, which is both shown in the notification and returned as
            // a failure.
            ACTION_SNOOZE -> runCatching { accountManager.snooze(channelId).toBlocking().single() }.isSuccess.also {
                PushNotificationUtils.showNotificationSnoozeResult(applicationContext, it, channelId, postId, threadId)
            }
            ACTION_REPLY -> {
                // A missing message becomes "" and is still sent as a post.
                val message = inputData.getString(KEY_MESSAGE).orEmpty()
                runCatching { accountManager.createPost(channelId, threadId, message).toBlocking().single() }.isSuccess.also {
                    PushNotificationUtils.showNotificationReplyResult(applicationContext, it, channelId, postId, threadId, message)
                }
            }
            // Asks the store to install the downloaded update (the app restarts); a refusal at once fails.
            ACTION_COMPLETE_UPDATE -> AppUpdateManagerFactory.create(applicationContext).completeUpdate()
                .let { !it.isComplete || it.isSuccessful }
            else -> false
        }
        // Failure is final; WorkManager does not retry it, so a snooze or reply that failed is not
        // run again.
        return if (done) Result.success() else Result.failure()
    }

    companion object {
        /**
         * Shared by all three enqueue helpers.
         */
        const val TAG = "NotificationActionWorker"

        const val KEY_ACTION = "key_action"
        const val KEY_CHANNEL_ID = "key_channel_id"
        const val KEY_POST_ID = "key_post_id"
        const val KEY_THREAD_ID = "key_thread_id"
        const val KEY_MESSAGE = "key_message"

        const val ACTION_SNOOZE = "snooze"
        const val ACTION_REPLY = "reply"
        const val ACTION_COMPLETE_UPDATE = "complete_update"

        /**
         * postId and threadId are passed on only to showNotificationSnoozeResult; the snooze call
         * itself uses just channelId.
         */
        @JvmStatic
        fun snooze(context: Context, channelId: Int, postId: Long, threadId: Long) {
            val data = Data.Builder()
                .putString(KEY_ACTION, ACTION_SNOOZE)
                .putInt(KEY_CHANNEL_ID, channelId)
                .putLong(KEY_POST_ID, postId)
                .putLong(KEY_THREAD_ID, threadId)
                .build()
            WorkManagerUtil.enqueueOneTimeWork<NotificationActionWorker>(context, TAG, data)
        }

        @JvmStatic
        fun reply(context: Context, channelId: Int, postId: Long, threadId: Long, message: CharSequence) {
            // The reply text is flattened with toString(), because Data stores plain strings; any
            // styling on the CharSequence is dropped.
            val data = Data.Builder()
                .putString(KEY_ACTION, ACTION_REPLY)
                .putInt(KEY_CHANNEL_ID, channelId)
                .putLong(KEY_POST_ID, postId)
                .putLong(KEY_THREAD_ID, threadId)
                .putString(KEY_MESSAGE, message.toString())
                .build()
            WorkManagerUtil.enqueueOneTimeWork<NotificationActionWorker>(context, TAG, data)
        }

        @JvmStatic
        fun completeUpdate(context: Context) {
            // Carries only the action name, so doWork reads 0 for every id.
            val data = Data.Builder()
                .putString(KEY_ACTION, ACTION_COMPLETE_UPDATE)
                .build()
            WorkManagerUtil.enqueueOneTimeWork<NotificationActionWorker>(context, TAG, data)
        }
    }
}

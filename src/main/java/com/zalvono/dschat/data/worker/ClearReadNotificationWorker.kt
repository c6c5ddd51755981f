package com.zalvono.dschat.data.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zalvono.dschat.util.PushNotificationUtils
import com.zalvono.dschat.util.WorkManagerUtil
import java.time.Duration

/**
 * Removes notifications of messages that have been read elsewhere: asks the server for the
 * unread state of the channels with notifications and clears those now read.
 */
class ClearReadNotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // Starts the fetch; PushNotificationUtils clears what it finds read when it answers.
        PushNotificationUtils.fetchChannelsToClearReadNotification(applicationContext)
        return Result.success()
    }

    companion object {
        const val TAG = "ClearReadNotificationWorker"

        /** Every 15 minutes with a network; scheduling again keeps the existing schedule. */
        @JvmStatic
        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            WorkManagerUtil.enqueuePeriodicWork<ClearReadNotificationWorker>(
                context,
                TAG,
                Duration.ofMinutes(15),
                ExistingPeriodicWorkPolicy.KEEP,
                constraints,
            )
        }
    }
}

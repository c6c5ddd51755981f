package com.zalvono.dschat.data.worker

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zalvono.dschat.App
import com.zalvono.dschat.data.AccountManager
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.util.WorkManagerUtil
import javax.inject.Inject

/**
 * Fetches the newest posts of a channel after its notification was shown, so the preview is
 * ready when the user opens it. One pending request per channel; a newer one replaces it.
 */
class PostPreviewWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    @Inject
    lateinit var accountManager: AccountManager

    @Inject
    lateinit var preferencesHelper: PreferencesHelper

    override fun doWork(): Result {
        val component = App.getInstance(applicationContext).workerComponent ?: return Result.failure()
        component.inject(this)
        if (preferencesHelper.postPreviewMode == PREVIEW_NONE) return Result.success()
        return runCatching { accountManager.fetchPosts(inputData.getInt(KEY_CHANNEL_ID, 0)).toBlocking().single() }
            .fold({ Result.success() }, { Result.failure() })
    }

    companion object {
        const val TAG = "PostPreviewWorker"
        const val KEY_CHANNEL_ID = "key_channel_id"

        /** The "preview_new_message" value that turns the preview off. */
        const val PREVIEW_NONE = "none"

        @JvmStatic
        fun fetchPost(context: Context, channelId: Int) {
            val data = Data.Builder().putInt(KEY_CHANNEL_ID, channelId).build()
            WorkManagerUtil.enqueueOneTimeWork<PostPreviewWorker>(
                context,
                "${TAG}_$channelId",
                data,
                existingPolicy = ExistingWorkPolicy.REPLACE,
            )
        }
    }
}

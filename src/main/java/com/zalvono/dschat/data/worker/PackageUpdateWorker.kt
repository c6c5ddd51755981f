package com.zalvono.dschat.data.worker

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zalvono.dschat.App
import com.zalvono.dschat.data.AccountManager
import com.zalvono.dschat.data.ApiManager
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.util.WorkManagerUtil
import javax.inject.Inject

/**
 * Refreshes the API list, so that an updated chat package on the server is used with its new APIs.
 */
class PackageUpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    @Inject
    lateinit var mPreferencesHelper: PreferencesHelper

    @Inject
    lateinit var mApiManager: ApiManager

    @Inject
    lateinit var mAccountManager: AccountManager

    override fun doWork(): Result {
        val component = App.getInstance(applicationContext).workerComponent ?: return Result.failure()
        component.inject(this)
        return try {
            mAccountManager.queryApis().toBlocking().first()
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }

    companion object {
        const val TAG = "PackageUpdateWorker"

        /** Refreshes the API list unless a refresh is already pending. */
        @JvmStatic
        fun enqueue(context: Context) =
            WorkManagerUtil.enqueueOneTimeWork<PackageUpdateWorker>(context, TAG, existingPolicy = ExistingWorkPolicy.KEEP)
    }
}

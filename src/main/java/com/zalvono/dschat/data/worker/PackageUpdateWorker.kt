package com.zalvono.dschat.data.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zalvono.dschat.App
import com.zalvono.dschat.data.AccountManager
import com.zalvono.dschat.data.ApiManager
import com.zalvono.dschat.data.local.PreferencesHelper
import javax.inject.Inject

/**
 * Checks whether the chat package on the server was updated, refreshing the API list when it was.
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
        TODO("GAPS §8")
    }
}

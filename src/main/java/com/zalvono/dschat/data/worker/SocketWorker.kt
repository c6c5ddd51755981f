package com.zalvono.dschat.data.worker

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zalvono.dschat.App
import com.zalvono.dschat.data.remote.SocketHelper
import com.zalvono.dschat.util.WorkManagerUtil
import javax.inject.Inject

/**
 * Keeps the live server connection ([SocketHelper]) open while the app is in use.
 */
class SocketWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    @Inject
    lateinit var mSocketHelper: SocketHelper

    override fun doWork(): Result {
        val component = App.getInstance(applicationContext).workerComponent ?: return Result.failure()
        component.inject(this)
        return if (mSocketHelper.connect()) Result.success() else Result.retry()
    }

    companion object {
        const val TAG = "SocketWorker"

        /** Connects unless a connection is already being made. */
        @JvmStatic
        fun start(context: Context) =
            WorkManagerUtil.enqueueOneTimeWork<SocketWorker>(context, TAG, existingPolicy = ExistingWorkPolicy.KEEP)
    }
}

package com.zalvono.dschat.data.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zalvono.dschat.App
import com.zalvono.dschat.data.remote.SocketHelper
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
}

/*
 * Builds WorkManager requests for the worker class given as the type parameter and enqueues them,
 * using the tag as both the request tag and the unique work name. One-time work is unique only
 * when a policy is passed, while periodic work is always unique.
 */
package com.zalvono.dschat.util

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.time.Duration

object WorkManagerUtil {
    fun getWorkManager(context: Context): WorkManager {
        return WorkManager.getInstance(context)
    }

    inline fun <reified T : ListenableWorker> enqueueOneTimeWork(
        context: Context,
        tag: String,
        data: Data? = null,
        initialDelay: Duration? = null,
        existingPolicy: ExistingWorkPolicy? = null,
    ) {
        // Input data and the initial delay are set only when given; otherwise the builder's
        // defaults stay.
        val request = OneTimeWorkRequest.Builder(T::class.java)
            .addTag(tag)
            .apply { data?.let { setInputData(it) } }
            .apply { initialDelay?.let { setInitialDelay(it) } }
            .build()

        val workManager = getWorkManager(context)
        // Without a policy the request is enqueued plainly, so repeated calls with one tag can run
        // side by side.
        if (existingPolicy != null) {
            workManager.enqueueUniqueWork(tag, existingPolicy, request)
        } else {
            workManager.enqueue(request)
        }
    }

    inline fun <reified T : ListenableWorker> enqueuePeriodicWork(
        context: Context,
        tag: String,
        period: Duration,
        existingPolicy: ExistingPeriodicWorkPolicy,
        constraints: Constraints? = null,
    ) {
        val request = PeriodicWorkRequest.Builder(T::class.java, period)
            .addTag(tag)
            .apply { constraints?.let { setConstraints(it) } }
            .build()

        // The tag is the unique name, so existingPolicy decides what a second call with the same
        // tag does.
        getWorkManager(context).enqueueUniquePeriodicWork(tag, existingPolicy, request)
    }
}

package com.zalvono.dschat.data.worker

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zalvono.dschat.App
import com.zalvono.dschat.data.AccountManager
import com.zalvono.dschat.data.ApiManager
import com.zalvono.dschat.data.event.RelinkEvent
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.data.local.SodiumHelper
import com.zalvono.dschat.data.remote.SocketHelper
import com.zalvono.dschat.util.WorkManagerUtil
import java.time.Duration
import javax.inject.Inject
import kotlin.jvm.JvmStatic
import org.greenrobot.eventbus.EventBus

/**
 * Brings the signed-in session up to date with the server: re-links after a network change
 * ([reconnect]) and exchanges the push-decryption key with the server ([exchangeKeyWithSas]).
 */
class SyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    @Inject
    lateinit var mPreferencesHelper: PreferencesHelper

    @Inject
    lateinit var mApiManager: ApiManager

    @Inject
    lateinit var mAccountManager: AccountManager

    @Inject
    lateinit var mSocketHelper: SocketHelper

    override fun doWork(): Result {
        val component = App.getInstance(applicationContext).workerComponent ?: return Result.failure()
        component.inject(this)
        return when (inputData.getString(KEY_ACTION)) {
            ACTION_RECONNECT -> relink()
            ACTION_EXCHANGE_KEY_WITH_SAS -> runCatching {
                mPreferencesHelper.setSasShareKey(SodiumHelper().exchangeSasKey { mAccountManager.exchangeSasKey(it).toBlocking().single() })
            }.fold({ Result.success() }, { Result.failure() })
            else -> Result.failure()
        }
    }

    /**
     * Queries the API table again, reopens the live connection (which resumes an expired code
     * sign-in) and posts the outcome as a [RelinkEvent].
     */
    private fun relink(): Result {
        if (!inputData.getBoolean(KEY_FORCE, false) && mSocketHelper.isConnected) return Result.success()
        val connected = runCatching { mAccountManager.queryApis().toBlocking().single() }.isSuccess && mSocketHelper.connect()
        EventBus.getDefault().post(RelinkEvent.outcome(connected))
        return if (connected) Result.success() else Result.failure()
    }

    companion object {
        const val KEY_ACTION = "action"
        const val KEY_FORCE = "force"
        const val ACTION_RECONNECT = "reconnect"
        const val ACTION_EXCHANGE_KEY_WITH_SAS = "exchange_key_with_sas"

        /**
         * Re-links to the server after [delayMillis] ms; a newer request replaces a pending one.
         * With [force] it re-links even when the session still looks alive.
         */
        @JvmStatic
        fun reconnect(context: Context, delayMillis: Long, force: Boolean) {
            val data = Data.Builder()
                .putString(KEY_ACTION, ACTION_RECONNECT)
                .putBoolean(KEY_FORCE, force)
                .build()
            WorkManagerUtil.enqueueOneTimeWork<SyncWorker>(
                context, ACTION_RECONNECT, data, Duration.ofMillis(delayMillis), ExistingWorkPolicy.REPLACE
            )
        }

        /** Starts the key exchange unless one is already pending. */
        @JvmStatic
        fun exchangeKeyWithSas(context: Context) {
            val data = Data.Builder().putString(KEY_ACTION, ACTION_EXCHANGE_KEY_WITH_SAS).build()
            WorkManagerUtil.enqueueOneTimeWork<SyncWorker>(
                context, ACTION_EXCHANGE_KEY_WITH_SAS, data, null, ExistingWorkPolicy.KEEP
            )
        }
    }
}

/*
 * Watches network availability through a ConnectivityManager callback limited to Wi-Fi, cellular
 * and VPN transports, and starts a reconnect when a network appears while the app is in the
 * foreground. init builds the request, register starts the callbacks and unRegister stops them.
 * The first onAvailable after each register is ignored. After that, an account whose base URL host
 * is a QuickConnect ID gets a relay update queued on ConnectivityService; any other account gets a
 * connecting RelinkEvent followed by SyncWorker.reconnect.
 */
package com.zalvono.dschat.data

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.core.app.JobIntentService
import com.zalvono.dschat.App
import com.zalvono.dschat.data.event.RelinkEvent
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.data.service.ConnectivityService
import com.zalvono.dschat.data.service.JobID
import com.zalvono.dschat.data.worker.SyncWorker
import com.zalvono.sylib.syhttp3.relay.RelayService
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil
import javax.inject.Singleton
import org.greenrobot.eventbus.EventBus

/**
 * Uses NetworkRequest as a filter to say we only care about wifi and cellular
 * and VPN, so we will be notified when VPN status changes
 * and what the network type is
 */
@Singleton
class ConnectionStateManager(var mContext: Context, var mPreferencesHelper: PreferencesHelper) : ConnectivityManager.NetworkCallback() {
    private var networkRequest: NetworkRequest? = null
    private var mIsInitialBroadcast = true
    /**
     * Reads the active network on each access, apart from the callback. Wi-Fi wins when both
     * transports are present, and any other transport gives null. A missing service or missing
     * capabilities also give null.
     */
    val currentNetworkType: Int?
        get() {
            val manager = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
            val networkCapabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return null
            return when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkCapabilities.TRANSPORT_WIFI
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkCapabilities.TRANSPORT_CELLULAR
                else -> null
            }
        }

    fun register() {
        val manager = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (networkRequest != null && manager != null) {
            manager.registerNetworkCallback(networkRequest!!, this)
        }
        // Re-arms the skip so that the onAvailable sent for an already-connected network at
        // registration does not trigger a reconnect.
        mIsInitialBroadcast = true
    }

    fun unRegister() {
        val manager = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        manager?.unregisterNetworkCallback(this)
    }

    override fun onAvailable(network: Network) {
        if (mIsInitialBroadcast) {
            mIsInitialBroadcast = false
            return
        }

        // In the background a new network leads to no reconnect at all.
        if (!App.getInstance(mContext).isForeground) {
            return
        }

        val account = mPreferencesHelper.account
        // Without a stored account or base URL there is nothing to reconnect to.
        val baseUrl = account?.baseUrl ?: return
        // QuickConnect ID hosts get a relay update instead of a direct reconnect; JobIntentService
        // requires one job ID per service.
        if (RelayUtil.isQuickConnectId(baseUrl.host)) {
            val intent = Intent(mContext, ConnectivityService::class.java)
            intent.action = RelayService.ACTION_UPDATE_RELAY
            JobIntentService.enqueueWork(mContext, ConnectivityService::class.java, JobID.ConnectivityService_JobID, intent)
            return
        }

        EventBus.getDefault().post(RelinkEvent.connecting())
        SyncWorker.reconnect(mContext, 0, true)
    }

    init {
        // register only works when this request is non-null, so the request must be built at
        // construction time.
        networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .build()
    }
}

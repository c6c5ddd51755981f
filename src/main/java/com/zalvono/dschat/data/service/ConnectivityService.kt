/*
 * A relay service that acts when a server's relay record changes its resolved URL. It copies the
 * session cookies from the old URL to the new one, and if the app is in the foreground it also
 * triggers a reconnect. onCreate must first obtain a ServiceComponent through the provider and
 * inject the socket helper and HTTP client; if no component can be built, the service stops
 * itself. onConnectivityChanged logs and returns early when the server id, either record, or
 * either URL is missing. Exceptions thrown while moving cookies are logged and do not block the
 * reconnect step.
 */
package com.zalvono.dschat.data.service

import android.util.Log

import androidx.core.app.JobIntentService

import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.CookieCache
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor
import com.zalvono.dschat.App
import com.zalvono.dschat.data.event.RelinkEvent
import com.zalvono.dschat.data.remote.SocketHelper
import com.zalvono.dschat.data.remote.SynoSharedPrefsCookiePersistor
import com.zalvono.dschat.data.worker.SyncWorker
import com.zalvono.dschat.injection.component.ServiceComponent
import com.zalvono.dschat.injection.component.provider.IComponentProvider
import com.zalvono.sylib.syhttp3.SyHttpClient
import com.zalvono.sylib.syhttp3.relay.RelayRecord
import com.zalvono.sylib.syhttp3.relay.RelayRecordKey
import com.zalvono.sylib.syhttp3.relay.RelayService

import java.net.URL

import javax.inject.Inject

import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

import org.greenrobot.eventbus.EventBus

class ConnectivityService : RelayService(),
    IComponentProvider<JobIntentService, ServiceComponent?> {

    companion object {
        private const val TAG = "ConnectivityService"
    }

    @Inject
    lateinit var mSocketHelper: SocketHelper

    @Inject
    lateinit var mOkHttpClient: OkHttpClient

    /**
     * The provider builds and caches the component; both interface methods below delegate to it.
     */
    private val serviceComponentProvider: ServiceComponentProvider = ServiceComponentProvider()

    override fun onCreate() {
        super.onCreate()
        val component = getComponent(this)
        if (component == null) {
            // With no component the lateinit fields are never set, so the service stops instead of
            // injecting.
            stopSelf()
        } else {
            component.inject(this)
        }
    }

    override fun getComponent(bind: JobIntentService): ServiceComponent? =
        serviceComponentProvider.getComponent(bind)

    override fun injectComponentTo(bind: JobIntentService) =
        serviceComponentProvider.injectComponentTo(bind)

    override fun onConnectivityChanged(
        relayRecordKey: RelayRecordKey,
        oldRecord: RelayRecord?,
        newRecord: RelayRecord?
    ) {
        if (relayRecordKey.serverId.isNullOrEmpty()) {
            Log.e(TAG, "serverId is empty")
            return
        }
        if (oldRecord == null) {
            Log.e(TAG, "oldRecord == null")
            return
        }
        if (newRecord == null) {
            Log.e(TAG, "newRecord == null")
            return
        }
        // A missing application context throws here, unlike the other missing inputs, which are
        // only logged.
        val context = applicationContext ?: throw IllegalArgumentException("context = null")
        SyHttpClient.setContext(context)
        val oldURL: URL = oldRecord.realURL ?: let {
            Log.e(TAG, "oldURL == null")
            return
        }
        val newURL: URL = newRecord.realURL ?: let {
            Log.e(TAG, "newURL == null")
            return
        }
        // if url changes, to keep session, need to update cookies for new url
        if (newURL.toString() != oldURL.toString()) {
            try {
                val cookieJar = mOkHttpClient.cookieJar

                // load cookies for old url
                val oldHttpUrl = oldURL.toHttpUrlOrNull() ?: return
                val cookies: List<Cookie> = cookieJar.loadForRequest(oldHttpUrl)
                // save cookies for new url
                val newHttpUrl = newURL.toHttpUrlOrNull() ?: return
                // Each cookie is re-parsed from its header form against the new URL. Cookie.parse
                // returns null when the cookie's domain attribute does not match the new host, and
                // mapNotNull drops that cookie.
                val moved = cookies.mapNotNull { Cookie.parse(newHttpUrl, it.toString()) }
                cookieJar.saveFromResponse(newHttpUrl, moved)
                // kept across restarts, as LoginActivity keeps the session cookie
                SynoSharedPrefsCookiePersistor(context).saveAll(moved)
            } catch (e: Exception) {
                Log.e(TAG, "save cookie failed: ", e)
            }

            // A reconnect is only started while the app is in the foreground; in the background
            // the cookies are moved and nothing else happens.
            if (App.getInstance(context).isForeground()) {
                EventBus.getDefault().post(RelinkEvent.connecting())
                SyncWorker.reconnect(context, 0, true)
            }
        }
    }
}

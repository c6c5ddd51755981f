/*
 * Tests how the app reacts when the ConnectivityManager callback App registered reports a network.
 * The test subscribes itself on EventBus and records each RelinkEvent's state. It calls the
 * callback by hand and runs ConnectivityService's relay work by reflection. setUp installs a
 * synchronous test WorkManager and puts PassCodeObserver in the foreground before any test signs
 * in. tearDown unregisters, stops the server and clears the system properties the tests set.
 */
package com.zalvono.dschat.data

import android.app.job.JobScheduler
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.zalvono.dschat.App
import com.zalvono.dschat.data.event.RelinkEvent
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.data.remote.SynoSharedPrefsCookiePersistor
import com.zalvono.dschat.data.service.ConnectivityService
import com.zalvono.dschat.signIn
import com.zalvono.dschat.waitFor
import com.zalvono.sylib.syhttp3.relay.RelayService
import com.zalvono.sylibx.passcode.PassCodeObserver
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import standin.nas.NasServer

@RunWith(RobolectricTestRunner::class)
class ConnectionStateManagerTest {
    private val server = NasServer().start(0, 0)
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * A copy-on-write list, so appends from any thread and the reads in waitFor don't clash.
     */
    private val states = CopyOnWriteArrayList<String>()

    @Subscribe
    fun onRelink(event: RelinkEvent) {
        states += event.state
    }

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        PassCodeObserver.getInstance().onForeground()
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        server.stop()
        listOf("relay.url", "nas.relayHost", "nas.quickConnectId").forEach { System.clearProperty(it) }
    }

    /** Calls the network callback App registered as the system would; its first call is the initial one. */
    private fun networkAvailable(times: Int = 1) {
        // single() also asserts that exactly one callback was registered.
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        repeat(times) { callback.onAvailable(ShadowNetwork.newInstance(1)) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the work ConnectionStateManager enqueues to ConnectivityService, as JobIntentService would. */
    private fun updateRelay() {
        val service = Robolectric.buildService(ConnectivityService::class.java).create().get()
        // onHandleWork is not accessible from here, so it is reached by reflection and runs
        // synchronously on the test thread.
        RelayService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
            .invoke(service, Intent(RelayService.ACTION_UPDATE_RELAY))
    }

    @Test
    fun aNetworkBackInTheForegroundRelinksAndPostsTheOutcome() {
        signIn(server)
        // This API exists only after sign-in; finding it in apiManager later shows the relink
        // queried the API table again.
        server.api("SYNO.Chat.Later", "entry.cgi", 1, 1)
        // The first call is the initial one and is ignored, so only the second relinks.
        networkAvailable(2)
        waitFor { states.size == 2 }
        assertEquals(listOf("connecting", "connected"), states)
        assertNotNull(app.userComponent!!.apiManager()["SYNO.Chat.Later"])

        // With the sessions cleared, the next relink ends in failed as the fourth state.
        server.state.sessions.clear()
        networkAvailable()
        waitFor { states.size == 4 }
        assertEquals("failed", states[3])
    }

    @Test
    fun nothingHappensOnTheInitialCallbackInTheBackgroundOrWithoutAnAccount() {
        // Only the initial callback fires here, then a call in the background, then one with no
        // stored account; none of them may post a RelinkEvent.
        signIn(server)
        networkAvailable()
        PassCodeObserver.getInstance().onBackground()
        networkAvailable()
        PassCodeObserver.getInstance().onForeground()
        PreferencesHelper(app, Gson()).account = null
        networkAvailable()
        assertEquals(emptyList<String>(), states)
    }

    @Test
    fun aNewRelayAddressTakesTheSessionAlongAndRelinks() {
        // The relay URL property points at the test server's HTTP port before sign-in.
        System.setProperty("relay.url", "http://127.0.0.1:${server.httpPort}")
        signIn(server)
        val prefs = PreferencesHelper(app, Gson())
        // The saved account now has another address and base URL, and a user component built from
        // it queries the APIs once before the network change.
        prefs.account = prefs.account!!.copy(userInputAddress = "standin", baseUrl = "http://standin:1/".toHttpUrl())
        app.createUserComponent(app)!!.accountManager().queryApis().toBlocking().single()

        // From here the relay host is localhost; the later cookie check expects the session cookie
        // under that domain.
        System.setProperty("nas.relayHost", "localhost")
        networkAvailable(2)
        // The network change only schedules a job and posts no state until updateRelay runs the
        // work.
        assertNotNull(shadowOf(app.getSystemService(JobScheduler::class.java)).getPendingJob(10115))
        assertEquals(emptyList<String>(), states)
        updateRelay()
        waitFor { states.size == 2 }
        assertEquals(listOf("connecting", "connected"), states)
        // The session cookie named id now also exists for the localhost domain.
        assertTrue(SynoSharedPrefsCookiePersistor(app).loadAll().any { it.name == "id" && it.domain == "localhost" })

        // An ID the relay no longer knows is only logged.
        System.setProperty("nas.quickConnectId", "other")
        updateRelay()
        assertEquals(2, states.size)
    }
}

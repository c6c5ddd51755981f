/*
 * Starts MainActivity under Robolectric after signing in to a local NasServer and checks the
 * channel list, stored sign-in state, background work, connection banner and menu. names reads the
 * list's adapter into strings. open builds the activity and polls until that list is non-empty, so
 * each test sees loaded channels before asserting. The server is stopped after each test.
 */
package com.zalvono.dschat.ui.activity

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import com.zalvono.dschat.App
import com.zalvono.dschat.R
import com.zalvono.dschat.data.event.RelinkEvent
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.data.remote.SynoSharedPrefsCookiePersistor
import com.zalvono.dschat.data.worker.PackageUpdateWorker
import com.zalvono.dschat.data.worker.SocketWorker
import com.zalvono.dschat.launchApp
import com.zalvono.dschat.signIn
import com.zalvono.dschat.waitFor
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import com.zalvono.sylibx.login.ui.BaseLoginActivity
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.nas.NasChannel
import standin.nas.NasServer
import standin.nas.NasUser

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = NasServer().start(0, 0)
    private val app = RuntimeEnvironment.getApplication() as App

    @After
    fun stop() = server.stop()

    /**
     * An adapter that is not yet set yields an empty list instead of null, which open relies on
     * while polling.
     */
    private fun names(activity: MainActivity): List<String> =
        activity.findViewById<ListView>(R.id.channel_list).adapter?.let { a -> (0 until a.count).map { a.getItem(it) as String } }.orEmpty()

    private fun open(intent: Intent): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { waitFor { names(it).isNotEmpty() } }

    @Test
    fun signInKeepsApiTableAndSessionCookie() {
        signIn(server)
        // signIn must have created the user component for these calls to succeed.
        val apiManager = app.userComponent!!.apiManager()
        assertEquals("entry.cgi", apiManager.retrieve("SYNO.Chat.Channel").path)
        assertTrue(apiManager.support("SYNO.Chat.Channel", 2))
        val cookie = SynoSharedPrefsCookiePersistor(app).loadAll().single()
        // The single stored cookie is named id, and its value is a session key that the server
        // maps back to alice.
        assertEquals("id" to "alice", cookie.name to server.state.sessions[cookie.value]!!.account)
        val prefs = app.userComponent!!.preferencesHelper()
        // Pairs let one assert cover two values: user id 1 and encryption allowed.
        assertEquals(1 to true, prefs.myUserId to prefs.allowEncryption())
    }

    @Test
    fun startWithAccountListsChannelsInStoredSortMethod() {
        signIn(server)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get().also { waitFor { names(it).isNotEmpty() } }
        assertEquals(
            listOf("news", "Project 9", "Project 10", "secret", "general", "random", "bob", "Helper"), names(main)
        )

        app.userComponent!!.preferencesHelper().sortMethod = PreferencesHelper.SORT_METHOD_TIME
        // Pausing and resuming the same activity is enough for the list to follow the newly stored
        // sort method.
        controller.pause().resume()
        assertEquals(
            listOf("Project 10", "Project 9", "secret", "general", "news", "random", "bob", "Helper"), names(main)
        )
    }

    @Test
    fun unnamedConversationIsNamedByItsOtherMembers() {
        // User 4 joins the seeded users, and channel 9 has an empty name with members 1, 2 and 4.
        server.state.users += NasUser(4, "carol")
        server.state.channels += NasChannel(9, "", "conversation", listOf(1, 2, 4))
        // With alice as user 1, the remaining members form the name, joined by a comma.
        assertTrue("bob, carol" in names(open(signIn(server))))
    }

    @Test
    fun aLostSignInOpensTheSignInScreenWithTheAccount() {
        val intent = signIn(server)
        // Clearing the server's sessions invalidates the stored cookie, so the activity's requests
        // are rejected.
        server.state.sessions.clear()
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the dialog starts the sign-in screen with alice passed through KEY_ACCOUNT.
        waitFor { shadowOf(main).peekNextStartedActivity()?.getStringExtra(BaseLoginActivity.KEY_ACCOUNT) == "alice" }
    }

    @Test
    fun startWithAnAccountRefreshesTheApiTableAndConnects() {
        open(signIn(server))
        // Calling onCreate a second time must not enqueue duplicate work: each tag still has
        // exactly one work info.
        app.onCreate()
        val work = WorkManager.getInstance(app)
        assertEquals(listOf(1, 1), listOf(PackageUpdateWorker.TAG, SocketWorker.TAG).map { work.getWorkInfosByTag(it).get().size })
    }

    @Test
    fun notificationTapOpensListOnChannel() {
        // The extras are those a notification tap would carry; channel 3 must end up as the
        // checked row.
        val main = open(signIn(server).putExtra("channelId", 3).putExtra("postId", 2L).putExtra("threadId", 0L))
        val list = main.findViewById<ListView>(R.id.channel_list)
        assertEquals("Project 10", list.getItemAtPosition(list.checkedItemPosition))
    }

    @Test
    fun channelRowsShowChannelIcons() {
        val list = open(signIn(server)).findViewById<ListView>(R.id.channel_list)
        // Each visible row must be a TextView whose start compound drawable has been set.
        waitFor { list.childCount > 0 && (0 until list.childCount).all { (list.getChildAt(it) as TextView).compoundDrawablesRelative[0] != null } }
    }

    @Test
    fun relinkEventShowsConnectingUntilChannelsReload() {
        val main = open(signIn(server))
        val state = main.findViewById<TextView>(R.id.connection_state)
        EventBus.getDefault().post(RelinkEvent.connecting())
        // The banner must show as soon as the event is posted, so this check does not wait.
        assertEquals(View.VISIBLE to main.getString(R.string.connecting), state.visibility to state.text.toString())
        // The banner hides again once the channels have reloaded.
        waitFor { state.visibility == View.GONE }
    }

    @Test
    fun menuOpensSettingsAndEncryptionAndListsConnections() {
        val main = open(signIn(server))
        shadowOf(main).clickMenuItem(R.id.menu_settings)
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(PreferenceActivity::class.java.name, settings.component!!.className)
        // The settings entry starts PreferenceActivity without EXTRA_ENCRYPT, which reads as
        // false; the encryption entry sets it to true.
        assertFalse(settings.getBooleanExtra(PreferenceActivity.EXTRA_ENCRYPT, false))
        shadowOf(main).clickMenuItem(R.id.menu_encryption)
        assertTrue(shadowOf(main).nextStartedActivity.getBooleanExtra(PreferenceActivity.EXTRA_ENCRYPT, false))
        // A PopupMenu supplies a fresh Menu so that onCreateOptionsMenu can be inspected directly;
        // the titles must appear in this order.
        val menu = PopupMenu(main, View(main)).menu.also { main.onCreateOptionsMenu(it) }
        assertEquals(
            listOf(R.string.settings, R.string.encrypt_option, R.string.connections).map { main.getString(it) },
            (0 until menu.size()).map { menu.getItem(it).title.toString() },
        )
    }
}

/*
 * Tests ConnectionsActivity, reached from MainActivity's connections menu item after bob is stored
 * in HistoryRecordStore and alice signs in. The content root holds two RecyclerViews: the current
 * connection at 0 and the history at 1. texts reads the address, account, initial and badge views,
 * with null for hidden ones, plus whether the current marker is visible.
 */
package com.zalvono.dschat.ui.activity

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.dschat.App
import com.zalvono.dschat.R
import com.zalvono.dschat.signIn
import com.zalvono.dschat.util.AvatarUtil
import com.zalvono.dschat.waitFor
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.ui.BaseLoginActivity
import com.zalvono.sylibx.login.ui.viewmodel.BaseLoginViewModel
import com.zalvono.sylibx.switchaccount.core.history.HistoryRecordStore
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecord
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import standin.nas.NasServer

@RunWith(RobolectricTestRunner::class)
class ConnectionsActivityTest {
    private val server = NasServer().start(0, 0)
    private val app = RuntimeEnvironment.getApplication() as App
    private val bob = HistoryRecord("127.0.0.1", "bob", true)

    @After
    fun stop() = server.stop()

    /** Bob signed in earlier (HTTPS), alice now; opens the list from the main menu. */
    private fun open(): Activity {
        // Stored before sign-in, so the history already holds bob when the list opens.
        HistoryRecordStore(app).add(bob)
        val main = Robolectric.buildActivity(MainActivity::class.java, signIn(server)).setup().get()
        shadowOf(main).clickMenuItem(R.id.menu_connections)
        return Robolectric.buildActivity(ConnectionsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** The current connection's list (0), the history's (1). */
    private fun list(c: Activity, i: Int) = (c.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(i) as RecyclerView

    /**
     * Index 0 is the current list's row; index i above 0 is history row i - 1. E.g. 2 gives list
     * 1, position 1.
     */
    private fun row(c: Activity, i: Int): View = list(c, minOf(i, 1)).findViewHolderForAdapterPosition(maxOf(i - 1, 0))!!.itemView

    private fun texts(row: View) = listOf(R.id.ip_address, R.id.account, R.id.initial, R.id.badge_number)
        .map { id -> row.findViewById<TextView>(id).let { if (it.isShown) it.text.toString() else null } } +
        (row.findViewById<View>(R.id.isCurrent).visibility == View.VISIBLE)

    @Test
    fun listShowsCurrentAndEarlierConnections() {
        val c = open()
        // The badge count arrives asynchronously, so the row is read only once the badge shows.
        waitFor { row(c, 0).findViewById<View>(R.id.badge_number).isShown }
        assertEquals(listOf("127.0.0.1", "alice", "A", "2", true), texts(row(c, 0)))
        assertEquals(listOf("127.0.0.1", "bob (HTTPS)", "B", null, false), texts(row(c, 1)))
        // Bob's row shows a plain ColorDrawable in MY_AVATAR_COLOR.
        assertEquals(Color.parseColor(AvatarUtil.MY_AVATAR_COLOR), (row(c, 1).findViewById<ImageView>(R.id.avatar).drawable as ColorDrawable).color)
    }

    @Test
    fun tapSignsInToEarlierConnectionWhichBecomesCurrent() {
        val c = open()
        // Tapping the current connection starts nothing.
        row(c, 0).performClick()
        assertNull(shadowOf(c).nextStartedActivity)
        // Tapping bob opens LoginActivity for a result, with his address, account and HTTPS flag
        // under address, account and is_https.
        row(c, 1).performClick()
        val started = shadowOf(c).nextStartedActivityForResult
        val extras = started.intent.extras!!
        assertEquals(listOf(LoginActivity::class.java.name, BaseLoginActivity.REQUEST_CODE_LOGIN, "127.0.0.1", "bob", true),
            listOf(started.intent.component!!.className, started.requestCode) + listOf("address", "account", "is_https").map { extras.get(it) })

        val login = Robolectric.buildActivity(LoginActivity::class.java, started.intent)
            .also { shadowOf(it.get()).setCallingActivity(c.componentName) }.setup().get()
        val data = LoginData("127.0.0.1", "bob", true, baseUrl = "http://127.0.0.1:${server.httpPort}/".toHttpUrl())
        // Posts a successful auth result for bob with a new server session, as a completed sign-in
        // would.
        ViewModelProvider(login)[BaseLoginViewModel::class.java].authResult.value = AuthVo(sid = server.state.newSession("bob", "Chat")) to data
        // LoginActivity's result is delivered to ConnectionsActivity, which then starts
        // MainActivity.
        shadowOf(c).receiveResult(started.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        assertEquals(MainActivity::class.java.name, shadowOf(c).nextStartedActivity.component!!.className)

        // A new list shows bob as current with the marker, and alice in the history.
        val again = Robolectric.buildActivity(ConnectionsActivity::class.java).setup().get()
        assertEquals(listOf("127.0.0.1", "bob (HTTPS)", "B", null, true), texts(row(again, 0)))
        assertEquals("alice", texts(row(again, 1))[1])
    }

    private fun remove(c: Activity, i: Int) {
        row(c, i).findViewById<View>(R.id.more).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.remove))
    }

    @Test
    fun removeForgetsEarlierConnectionAndSignsOutOfCurrent() {
        val c = open()
        // Removing a history row empties the history list and deletes bob from the store.
        remove(c, 1)
        assertEquals(0, list(c, 1).adapter!!.itemCount)
        assertFalse(bob in HistoryRecordStore(app).getAll())
        // Removing the current connection opens LoginActivity, and alice's session on the server
        // ends in the background.
        remove(c, 0)
        assertEquals(LoginActivity::class.java.name, shadowOf(c).nextStartedActivity.component!!.className)
        waitFor { server.state.sessions.values.none { it.account == "alice" } }
    }
}

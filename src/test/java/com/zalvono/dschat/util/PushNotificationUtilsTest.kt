package com.zalvono.dschat.util

import android.app.Notification
import androidx.core.app.NotificationCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.zalvono.dschat.App
import com.zalvono.dschat.R
import com.zalvono.dschat.data.local.DatabaseHelper
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.data.model.User
import com.zalvono.dschat.data.worker.ClearReadNotificationWorker
import com.zalvono.dschat.lines
import com.zalvono.dschat.push
import com.zalvono.dschat.screenText
import com.zalvono.dschat.shownNotification
import com.zalvono.dschat.signIn
import com.zalvono.dschat.ui.activity.BubbleActivity
import com.zalvono.dschat.waitFor
import com.zalvono.sylibx.passcode.PassCodeObserver
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.nas.NasServer

@RunWith(RobolectricTestRunner::class)
class PushNotificationUtilsTest {
    /**
     * A fresh server is started for each test instance and stopped in stop(), so server state
     * never carries over between tests.
     */
    private val server = NasServer().start(0, 0)
    private val app = RuntimeEnvironment.getApplication() as App
    private val prefs = PreferencesHelper(app, Gson())

    @Before
    fun setUp() {
        // WorkManager has to be set up before signIn or any push that may enqueue work, and the
        // SynchronousExecutor runs that work before the call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        signIn(server)
        prefs.myUserId = 1
        // The background state is what lets pushes post notifications; the foreground case is
        // checked at the end of the first test.
        PassCodeObserver.getInstance().onBackground()
    }

    @After
    fun stop() = server.stop()

    /**
     * A notification with no actions yields an empty list instead of null, so asserts can compare
     * lists directly.
     */
    private fun Notification.actionTitles() = actions.orEmpty().map { it.title.toString() }

    @Test
    fun backgroundPushShowsOneConversationPerThreadWithItsActions() {
        (1..6).forEach { push(server, 1, "m$it") }
        push(server, 1, "in thread", threadId = 7)
        val general = shownNotification(1)!!
        // Six pushes were sent, but only the latest five lines remain: m1 is dropped and m2
        // through m6 are kept.
        assertEquals(listOf("m2", "m3", "m4", "m5", "m6"), general.lines())
        val person = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(general)!!.user
        // The sender shown is named "general" and must carry an icon.
        assertEquals(listOf("general", true), listOf(person.name, person.icon != null))
        assertEquals(listOf("in thread"), shownNotification(1, 7)!!.lines())
        assertEquals(listOf("Snooze", "Reply"), general.actionTitles())
        val delete = shadowOf(general.deleteIntent).savedIntent
        // The delete intent must carry the channel (1) and an explicit thread id of 0; a missing
        // extra would read as -1 and fail the check.
        assertEquals(listOf("clear_one", "1", "0"), listOf(delete.action, "${delete.getIntExtra("key_channel_id", 0)}", "${delete.getLongExtra("key_thread_id", -1)}"))
        assertEquals("1", general.shortcutId)
        assertEquals(listOf("1"), ShortcutManagerCompat.getDynamicShortcuts(app).map { it.id })
        // The bubble intent is replayed into BubbleActivity, and the test waits until its
        // container shows the conversation text.
        val bubble = shadowOf(general.bubbleMetadata!!.intent).savedIntent
        val activity = Robolectric.buildActivity(BubbleActivity::class.java, bubble).setup().get()
        waitFor { screenText(activity.findViewById(R.id.bubble_container)) == listOf("Hello") }

        // No reply where the channel is encrypted, or its bot has no outgoing URL.
        push(server, 5, "secret")
        assertEquals(listOf("Snooze"), shownNotification(5)!!.actionTitles())
        push(server, 8, "beep")
        assertEquals(listOf("Snooze", "Reply"), shownNotification(8)!!.actionTitles())
        // Channel 8 still offered Reply above. It loses Reply only after user 3 is cached as a
        // bot, so the check depends on this local user record.
        DatabaseHelper(app).putUsers(listOf(User.builder().userId(3).type(User.TYPE_BOT).build()))
        push(server, 8, "beep again")
        assertEquals(listOf("Snooze"), shownNotification(8)!!.actionTitles())

        PassCodeObserver.getInstance().onForeground()
        // After the foreground switch, a push for channel 4 must leave no notification.
        push(server, 4, "seen")
        assertNull(shownNotification(4))
    }

    @Test
    fun encryptedPushesDecryptWithTheExchangedKey() {
        push(server, 1, "a")
        // The first push stores the exchanged share key, so it can be read here.
        val key = prefs.getSasShareKey()!!
        push(server, 1, "b")
        val wrongKey = "A".repeat(43) + "="
        // Overwriting the stored key makes push "c" fail to decrypt. It is shown as "New message",
        // the stored key is replaced, and push "d" decrypts again.
        prefs.setSasShareKey(wrongKey)
        push(server, 1, "c")
        assertNotEquals(wrongKey, prefs.getSasShareKey())
        push(server, 1, "d")
        assertEquals(listOf("a", "b", "New message", "d"), shownNotification(1)!!.lines())
    }

    @Test
    fun readChannelsAreClearedAndPreviewsFetchedAsSet() {
        push(server, 1, "read elsewhere")
        push(server, 6, "still unread")
        val bob = server.state.newSession("bob", "Chat")
        // Bob posts into thread 9 of channel 6 through the HTTP API before the matching push, so
        // that thread already has server-side content when the worker runs.
        OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:${server.httpPort}/webapi/entry.cgi?api=SYNO.Chat.Post&method=create&version=1&channel_id=6&thread_id=9&message=t&_sid=$bob").build()).execute().close()
        push(server, 6, "in thread", threadId = 9)
        // doWork runs the worker directly. Afterward the channel 1 notification must go away,
        // while both the channel 6 notification and its thread 9 notification stay.
        TestListenableWorkerBuilder<ClearReadNotificationWorker>(app).build().doWork()
        waitFor { shownNotification(1) == null }
        assertEquals(listOf("still unread"), shownNotification(6)!!.lines())
        assertEquals(listOf("in thread"), shownNotification(6, 9)!!.lines())

        val cache = DatabaseHelper(app)
        // The previews cached for channel 6 come from the server, not from the pushed text.
        assertEquals(listOf("Release out", "Notes added"), cache.queryPosts(6).toBlocking().single().map { it.message })
        // With preview mode "none", a push must not add any posts for its channel to the cache.
        prefs.postPreviewMode = "none"
        push(server, 2, "no preview")
        assertEquals(true, cache.queryPosts(2).isEmpty.toBlocking().single())
    }
}

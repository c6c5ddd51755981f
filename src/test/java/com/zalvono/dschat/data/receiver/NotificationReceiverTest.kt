/*
 * Exercises NotificationReceiver's broadcasts against notifications built from pushed posts. setUp
 * installs a synchronous test WorkManager, signs alice in, stores 1 as the own user id and moves
 * PassCodeObserver to the background before any push. The helpers send a broadcast and drain the
 * main looper, and build an action intent for a channel with post id 42. They also read a
 * notification's title and text, describe where its content intent leads, and attach reply text
 * the way RemoteInput does.
 */
package com.zalvono.dschat.data.receiver

import android.app.Notification
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.RemoteInput
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.zalvono.dschat.App
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.data.worker.NotificationActionWorker
import com.zalvono.dschat.lines
import com.zalvono.dschat.push
import com.zalvono.dschat.shownNotification
import com.zalvono.dschat.signIn
import com.zalvono.dschat.ui.activity.MainActivity
import com.zalvono.sylibx.passcode.PassCodeObserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.nas.NasPost
import standin.nas.NasServer
import standin.nas.PushApis

@RunWith(RobolectricTestRunner::class)
class NotificationReceiverTest {
    private val server = NasServer().start(0, 0)
    private val app = RuntimeEnvironment.getApplication() as App

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        signIn(server)
        PreferencesHelper(app, Gson()).myUserId = 1
        PassCodeObserver.getInstance().onBackground()
    }

    @After
    fun stop() = server.stop()

    private fun send(intent: Intent) {
        app.sendBroadcast(intent)
        // Receivers run on the main looper, so it is drained before any assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun action(channelId: Int, name: String) = Intent(app, NotificationReceiver::class.java).setAction(name)
        .putExtra(NotificationReceiver.KEY_CHANNEL_ID, channelId).putExtra(NotificationReceiver.KEY_POST_ID, 42L)

    /**
     * Gives [title, text], with null for an absent extra.
     */
    private fun Notification.texts() = listOf(extras.getString(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())

    /** The content intent's target and channel, or null when tapping does nothing. */
    private fun Notification.opens() = contentIntent?.let { shadowOf(it).savedIntent }
        ?.let { "${it.component!!.className}#${it.getIntExtra("channelId", 0)}/${it.getLongExtra("postId", 0)}" }

    private fun reply(intent: Intent, text: String) = send(intent.apply {
        // The text goes into the intent as a RemoteInput result under key_text_reply, as a
        // notification reply action delivers it.
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("key_text_reply").build()), this, Bundle().apply { putCharSequence("key_text_reply", text) })
    })

    @Test
    fun clearOneDropsTheThreadAndItsQueueClearAllDropsAll() {
        push(server, 1, "one")
        push(server, 1, "two")
        push(server, 6, "three")
        // Sending the delete intent drops channel 1's notification and its queued lines, so the
        // later push starts a new list holding only four.
        shownNotification(1)!!.deleteIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shownNotification(1))
        push(server, 1, "four")
        assertEquals(listOf("four"), shownNotification(1)!!.lines())
        // Clear all removes both channels' notifications.
        send(Intent(app, NotificationReceiver::class.java).setAction(NotificationReceiver.ACTION_CLEAR_ALL))
        assertEquals(listOf(null, null), listOf(shownNotification(1), shownNotification(6)))
    }

    @Test
    fun snoozeAndReplyReachTheServerAndShowTheResult() {
        push(server, 1, "hi")
        // The Snooze action is sent as a tap would send it; the notification is then replaced by a
        // confirmation.
        shownNotification(1)!!.actions.first { it.title == "Snooze" }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val snoozed = shownNotification(1)!!
        assertEquals(listOf("Notifications snoozed", "This channel will not notify you for a while."), snoozed.texts())
        // The confirmation times out after 5000 ms and has no content intent.
        assertEquals(5000L, snoozed.timeoutAfter)
        assertNull(snoozed.opens())
        // The server now gives no payload for a new post in channel 1, which shows the snooze
        // reached it.
        assertNull(PushApis.payload(server.state, NasPost(1, 1, 0, 2, "muted"), 1))
        // Snoozing channel 99 fails; the failure notification opens MainActivity at channel 99,
        // post 42.
        send(action(99, NotificationReceiver.ACTION_SNOOZE))
        assertEquals("${MainActivity::class.java.name}#99/42", shownNotification(99)!!.opens())
        assertEquals("Could not snooze notifications", shownNotification(99)!!.texts()[0])

        push(server, 6, "question")
        val replyIntent = shadowOf(shownNotification(6)!!.actions.first { it.title == "Reply" }.actionIntent).savedIntent
        // An empty reply leaves the notification's lines unchanged.
        reply(Intent(replyIntent), "")
        assertEquals(listOf("question"), shownNotification(6)!!.lines())
        reply(Intent(replyIntent), "answer")
        // The reply is the newest channel 6 post on the server, and the notification turns into a
        // Reply sent confirmation with a 5000 ms timeout.
        assertEquals("answer", server.state.posts.last { it.channelId == 6 }.message)
        assertEquals(listOf("Reply sent", "answer"), shownNotification(6)!!.texts())
        assertEquals(5000L, shownNotification(6)!!.timeoutAfter)
        // A failed reply keeps the typed text and opens channel 99 on tap.
        reply(action(99, NotificationReceiver.ACTION_REPLY), "lost")
        assertEquals(listOf("Could not send the reply", "lost"), shownNotification(99)!!.texts())
        assertEquals("${MainActivity::class.java.name}#99/42", shownNotification(99)!!.opens())
    }

    @Test
    fun completeUpdateFailsWithoutTheStore() {
        // The action is handed to NotificationActionWorker under its TAG; with the synchronous
        // executor the work has already ended, in FAILED.
        send(Intent(app, NotificationReceiver::class.java).setAction(NotificationReceiver.ACTION_COMPLETE_UPDATE))
        val work = WorkManager.getInstance(app).getWorkInfosByTag(NotificationActionWorker.TAG).get()
        assertEquals(listOf(WorkInfo.State.FAILED), work.map { it.state })
    }
}

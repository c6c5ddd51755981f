/*
 * Signs alice in on a NasServer started for each test and drives the user component's
 * AccountManager. The first test checks that fetched channels, members and users are still served
 * once the server is stopped. The second checks that a cleared session surfaces the server's error
 * code as a WebApiException somewhere in the cause chain.
 */
package com.zalvono.dschat.data

import com.zalvono.dschat.App
import com.zalvono.dschat.data.local.DatabaseHelper
import com.zalvono.dschat.signIn
import com.zalvono.sylibx.webapi.throwable.WebApiException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.nas.NasServer

@RunWith(RobolectricTestRunner::class)
class AccountManagerTest {
    private val server = NasServer().start(0, 0)
    private val app = RuntimeEnvironment.getApplication() as App

    @After
    fun stop() = server.stop()

    @Test
    fun fetchedChannelsAndUsersAreServedFromTheCache() {
        signIn(server)
        val accountManager = app.userComponent!!.accountManager()
        assertEquals(listOf(1, 3), accountManager.fetchChannelMembers(8).toBlocking().single().userIds())
        assertEquals(8, accountManager.fetchChannels().toBlocking().single().size)
        assertEquals("helper-bot", accountManager.queryUser(3).toBlocking().single().username())
        // With the server stopped, every lookup below can only succeed from what the fetches above
        // stored.
        server.stop()

        val news = accountManager.queryChannel(6).toBlocking().single()
        assertEquals(listOf("news", "2", "false"), listOf(news.displayName(), "${news.unread()}", "${news.isStar}"))
        val database = DatabaseHelper(app)
        val bot = database.queryChatBot(database.queryChannel(8).toBlocking().single()).toBlocking().single()
        assertTrue(bot.hasChatBotOutgoingUrl())
        // Channel 99 was never fetched, so the database query completes empty rather than failing.
        assertTrue(database.queryChannel(99).isEmpty.toBlocking().single())
    }

    @Test
    fun anExpiredSessionFailsWithItsErrorCode() {
        signIn(server)
        server.state.sessions.clear()
        val error = runCatching { app.userComponent!!.accountManager().fetchChannels().toBlocking().single() }.exceptionOrNull()
        // The error may be wrapped, so the cause chain is walked to its first WebApiException.
        assertEquals(119, generateSequence(error) { it.cause }.filterIsInstance<WebApiException>().first().code)
    }
}

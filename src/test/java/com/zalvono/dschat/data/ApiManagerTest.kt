/*
 * Tests ApiManager over a PreferencesHelper on the Robolectric application. An empty table is
 * seeded with SYNO.API.Info and written back. support checks a name and a version against the
 * stored entry. Each putAll replaces the table kept in preferences rather than merging into it,
 * and a new ApiManager reads that table back.
 */
package com.zalvono.dschat.data

import com.google.gson.Gson
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.data.model.Api
import com.zalvono.dschat.data.vo.ApiVo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiManagerTest {
    private val prefs = PreferencesHelper(RuntimeEnvironment.getApplication(), Gson())

    @Test
    fun emptyTableIsSeededWithInfoApiAndStored() {
        val info = Api("SYNO.API.Info", 1, 1, "query.cgi", "")
        assertEquals(info, ApiManager(prefs)["SYNO.API.Info"])
        // The seed is stored too, so prefs.apis holds exactly that one entry after a single
        // lookup.
        assertEquals(mapOf("SYNO.API.Info" to info), prefs.apis)
    }

    @Test
    fun supportChecksNameAndMaxVersion() {
        val manager = ApiManager(prefs)
        manager.putAll(mapOf("SYNO.Chat.User" to ApiVo(3, 1, "entry.cgi", "JSON")))
        assertTrue(manager.support("SYNO.Chat.User", 1))
        assertTrue(manager.support("SYNO.Chat.User", 3))
        // ApiVo(3, 1, ...) gives max version 3 and min version 1, as the retrieve check below
        // shows, so version 3 passes and version 4 fails.
        assertFalse(manager.support("SYNO.Chat.User", 4))
        assertFalse(manager.support("SYNO.Chat.Post", 1))
    }

    @Test
    fun putAllReplacesTheStoredTableAndRetrieveRejectsUnknownNames() {
        ApiManager(prefs).putAll(mapOf("SYNO.Chat.User" to ApiVo(2, 1, "entry.cgi", "JSON")))
        ApiManager(prefs).putAll(mapOf("SYNO.Chat.Post" to ApiVo(4, 1, "chat.cgi", "JSON")))

        val manager = ApiManager(prefs)
        assertNull(manager["SYNO.Chat.User"])
        // The seeded info entry is gone as well, since putAll replaced the whole table.
        assertNull(manager["SYNO.API.Info"])
        val post = manager.retrieve("SYNO.Chat.Post")
        assertEquals(Triple(4, 1, "chat.cgi"), Triple(post.maxVersion, post.minVersion, post.path))
        assertEquals("Api SYNO.Chat.User not found", runCatching { manager.retrieve("SYNO.Chat.User") }.exceptionOrNull()?.message)
    }
}

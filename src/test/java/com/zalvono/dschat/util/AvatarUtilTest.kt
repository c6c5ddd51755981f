/*
 * Renders channel icons with AvatarUtil against a NasServer seeded with an extra user, carol, and
 * samples their pixels; it also checks the colour and guest-name helpers. GraphicsMode NATIVE
 * makes the bitmaps hold real pixels. Glide and the server are torn down after each test.
 */
package com.zalvono.dschat.util

import android.graphics.Color
import androidx.core.graphics.drawable.IconCompat
import com.bumptech.glide.Glide
import com.zalvono.dschat.App
import com.zalvono.dschat.R
import com.zalvono.dschat.signIn
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import standin.nas.NasServer
import standin.nas.NasState
import standin.nas.NasUser

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvatarUtilTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val server = NasServer(NasState.seed().apply { users += NasUser(4, "carol", avatarColor = 2, avatarVersion = 0) }).start(0, 0)

    @After
    fun stop() {
        Glide.tearDown()
        server.stop()
    }

    private fun icon(channelId: Int, vararg uids: Int): IconCompat {
        val accountManager = app.userComponent!!.accountManager()
        val channel = accountManager.queryChannel(channelId).toBlocking().first()
        // The icon is built on a separate thread while the test blocks on its result.
        return Executors.newSingleThreadExecutor().submit<IconCompat> {
            AvatarUtil.getChannelIconCompat(channel, uids.toList(), accountManager, app)
        }.get()
    }

    /**
     * colorId is one-based here, while avatarColor takes a zero-based index: color(5) reads
     * avatarColor(4).
     */
    private fun color(colorId: Int) = Color.parseColor(AvatarUtil.avatarColor(colorId - 1))

    /** Pixels at fractions of the icon's size (the image fills its centre 3/4). */
    private fun IconCompat.pixels(vararg xy: Pair<Double, Double>): List<Int> {
        assertEquals(IconCompat.TYPE_ADAPTIVE_BITMAP, type)
        // Both coordinates scale by the width, so the bitmap is treated as square.
        return xy.map { (x, y) -> bitmap!!.getPixel((x * bitmap!!.width).toInt(), (y * bitmap!!.width).toInt()) }
    }

    @Test
    fun channelIconsByChannelKind() {
        // For icon(7, 2, 4, 99, 1, 2, 1), dropping 99 leaves 2, 4, 1, 2, and the quadrants follow
        // that order: carol's seeded colour 2 is at top right, and user 2's colour appears in both
        // of its places.
        signIn(server)
        // Conversation: up to four members, a name bitmap without avatar, unknown ones skipped.
        assertEquals(listOf(color(5), color(2), color(3), color(5)),
            icon(7, 2, 4, 99, 1, 2, 1).pixels(.31 to .31, .69 to .2, .31 to .69, .69 to .69))
        // Bot channel: the bot's avatar, or the app icon.
        assertEquals(listOf(color(7)), icon(8, 3).pixels(.5 to .5))
        // A bot id the server does not know falls back to the app icon resource.
        assertEquals(R.mipmap.app_icon, icon(8, 99).resId)
        // Other channels: the letter bitmap in the channel id's colour.
        assertEquals(listOf(color(2)), icon(1, 1, 2).pixels(.5 to .26))
    }

    @Test
    fun avatarColorsAndGuestNames() {
        // Both 0 and 10 give avatarColor9, while 3 gives avatarColor3.
        assertEquals(listOf(R.color.avatarColor3, R.color.avatarColor9, R.color.avatarColor9), listOf(3, 0, 10).map(AvatarUtil::avatarColorId))
        assertEquals("#FA9c3E", AvatarUtil.avatarColor(0))
        // A trailing (Guest) is wrapped in a font tag, and a plain name is returned unchanged.
        assertEquals(listOf("A <font color=#A0A4A8>(Guest)</font>", "A"), listOf("A (Guest)", "A").map(AvatarUtil::getGuestDisplayNameIfNecessary))
    }
}

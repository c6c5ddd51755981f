/*
 * Drives the app's Glide avatar loading and BubbleActivity images against a NasServer. load builds
 * an AvatarModel for a user and waits for an 8 by 8 bitmap on another thread. failure digs the
 * first root cause out of the wrapped GlideException. The @After method tears Glide down so no
 * loader state carries between tests.
 */
package com.zalvono.dschat.loader

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.engine.GlideException
import com.zalvono.dschat.App
import com.zalvono.dschat.R
import com.zalvono.dschat.data.exception.UserDisabledException
import com.zalvono.dschat.data.model.User
import com.zalvono.dschat.injection.module.glide.GlideChat
import com.zalvono.dschat.signIn
import com.zalvono.dschat.ui.activity.BubbleActivity
import com.zalvono.dschat.util.AvatarUtil
import com.zalvono.dschat.waitFor
import com.zalvono.sylibx.webapi.throwable.WebApiException
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import standin.nas.NasPost
import standin.nas.NasServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageLoadersTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val server = NasServer().start(0, 0)

    @After
    fun stop() {
        Glide.tearDown()
        server.stop()
    }

    private fun load(user: User): Bitmap {
        val model = AvatarLoader.AvatarModel(user, "S", app.userComponent!!.accountManager())
        // Glide's submit().get() must not run on the main thread, so the load runs on its own
        // executor.
        return Executors.newSingleThreadExecutor().submit<Bitmap> {
            GlideChat.with(app).asBitmap().load(model).submit(8, 8).get()
        }.get()
    }

    private fun failure(user: User): Throwable? = runCatching { load(user) }.exceptionOrNull()
        ?.let { (it.cause!!.cause as GlideException).rootCauses.first() }

    @Test
    fun userAvatarLoadsAndInvalidOnesFail() {
        signIn(server)
        val bob = app.userComponent!!.accountManager().queryUser(2).toBlocking().first()
        // The centre pixel (4, 4) of the bitmap must equal the AvatarUtil colour for bob's
        // avatarColor() - 1.
        assertEquals(Color.parseColor(AvatarUtil.avatarColor(bob.avatarColor() - 1)), load(bob).getPixel(4, 4))

        val human = User.builder().userId(2)
        // Version 0 fails with IOException and version 7 with WebApiException. A disabled user
        // fails with UserDisabledException, and a bot with no version set fails with IOException.
        assertTrue(failure(human.avatarVersion(0).build()) is IOException)
        assertTrue(failure(human.avatarVersion(7).build()) is WebApiException)
        assertTrue(failure(User.builder().userId(1).avatarVersion(1).disabled(true).build()) is UserDisabledException)
        assertTrue(failure(User.builder().userId(3).type(User.TYPE_BOT).build()) is IOException)

        // A refused avatar is reported once, and nothing is fetched after it.
        val calls = mutableListOf<Any?>()
        val disabled = AvatarLoader.AvatarModel(human.avatarVersion(1).disabled(true).build(), "S", app.userComponent!!.accountManager())
        // The fetcher is called directly so every callback it makes is recorded.
        AvatarLoader.AvatarFetcher(disabled, disabled.accountManager).loadData(Priority.NORMAL, object : DataFetcher.DataCallback<InputStream> {
            override fun onDataReady(data: InputStream?) { calls += data }
            override fun onLoadFailed(e: Exception) { calls += e }
        })
        // Exactly one callback: onLoadFailed with UserDisabledException.
        assertEquals(listOf(UserDisabledException::class.java), calls.map { it?.javaClass })
    }

    @Test
    fun bubblePostShowsEmojiStickerLinkPreviewAndThumbnail() {
        // Added before sign-in, this channel 7 post carries a link, a file, a sticker and an
        // emoji, and the bubble shows four images for it.
        server.state.posts += NasPost(9, 7, message = "See https://example.com/news", file = "a.jpg", stickerId = 3, emojiId = 2)
        signIn(server)
        val container = Robolectric.buildActivity(BubbleActivity::class.java, Intent().putExtra("channelId", 7)).setup().get()
            .findViewById<ViewGroup>(R.id.bubble_container)
        val images = { (0 until container.childCount).mapNotNull { container.getChildAt(it) as? ImageView } }
        // Images load in the background, so the test waits until all four have drawables.
        waitFor { images().size == 4 && images().all { it.drawable != null } }
        // Only RGB is compared, with alpha masked off, at pixel (1, 1) of each image in container
        // order.
        assertEquals(listOf(0xFA8282, 0x94BF13, 0xA18AE5, 0xFA9C3E),
            images().map { (it.drawable as BitmapDrawable).bitmap.getPixel(1, 1) and 0xFFFFFF })
    }
}

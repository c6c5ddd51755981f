/*
 * Reads the channel, post and thread ids from the launching intent, then lists the channel's
 * posts. The posts are queried on an io thread and added on the main thread. Each post adds a text
 * row, then one image row for each kind of image it carries. The images are loaded through
 * GlideChat from loader models built from the post and the account manager.
 */
package com.zalvono.dschat.ui.activity

import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zalvono.dschat.App
import com.zalvono.dschat.R
import com.zalvono.dschat.data.AccountManager
import com.zalvono.dschat.data.model.Post
import com.zalvono.dschat.injection.module.glide.GlideChat
import com.zalvono.dschat.loader.EmojiLoader
import com.zalvono.dschat.loader.OGLoader
import com.zalvono.dschat.loader.StickerLoader
import com.zalvono.dschat.loader.ThumbnailLoader
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The expanded bubble of a conversation notification: shows the channel (and thread) given by
 * the `channelId`, `postId` and `threadId` extras.
 */
class BubbleActivity : AppCompatActivity() {

    /**
     * Keys of the intent extras read in onCreate; an absent extra reads as 0.
     */
    companion object {
        const val EXTRA_CHANNEL_ID = "channelId"
        const val EXTRA_POST_ID = "postId"
        const val EXTRA_THREAD_ID = "threadId"
    }

    /**
     * Other code can read these ids, but only this activity sets them; they stay 0 until onCreate
     * runs.
     */
    var channelId: Int = 0
        private set
    var postId: Long = 0
        private set
    var threadId: Long = 0
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bubble)
        channelId = intent.getIntExtra(EXTRA_CHANNEL_ID, 0)
        postId = intent.getLongExtra(EXTRA_POST_ID, 0)
        threadId = intent.getLongExtra(EXTRA_THREAD_ID, 0)
        // Must run after the ids are read, since the query uses channelId.
        showConversation()
    }

    /** Fills R.id.bubble_container with the channel's posts: the cached preview, else fresh ones. */
    private fun showConversation() {
        // With no user component the container stays empty and nothing is logged.
        val accountManager = App.getInstance(this).userComponent?.accountManager() ?: return
        val container = findViewById<ViewGroup>(R.id.bubble_container)
        accountManager.queryPosts(channelId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ posts ->
                posts.forEach {
                    // Rows are only appended and never cleared, so they follow the order
                    // queryPosts emits, and each further emission adds after the earlier rows.
                    container.addView(TextView(this).apply { text = it.message })
                    showImages(container, it, accountManager)
                }
            }, { Log.e("BubbleActivity", "showConversation() failed: ", it) })
    }

    /** The post's sticker emoji, sticker, link preview (of its first link) and attachment thumbnail, where it has one. */
    private fun showImages(container: ViewGroup, post: Post, accountManager: AccountManager) {
        val url = post.message?.let { Regex("https?://\\S+").find(it)?.value }
        // listOfNotNull drops the absent kinds, so an emojiId or stickerId of 0 or less, no link
        // or no file adds no view. The rows keep this order: emoji, sticker, link preview,
        // thumbnail.
        listOfNotNull(
            if (post.emojiId > 0) EmojiLoader.EmojiModel(post.emojiId, "S", accountManager) else null,
            if (post.stickerId > 0) StickerLoader.StickerModel(post.stickerId, "L", accountManager) else null,
            url?.let { OGLoader.OGModel(post.postId, it, accountManager) },
            post.file?.let { ThumbnailLoader.ThumbnailModel(post.postId, "S", accountManager) },
        ).forEach { container.addView(ImageView(this).apply { GlideChat.with(this@BubbleActivity).load(it).into(this) }) }
    }
}

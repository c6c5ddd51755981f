package com.zalvono.dschat.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalvono.dschat.R

/**
 * The expanded bubble of a conversation notification: shows the channel (and thread) given by
 * the `channelId`, `postId` and `threadId` extras.
 */
class BubbleActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_CHANNEL_ID = "channelId"
        const val EXTRA_POST_ID = "postId"
        const val EXTRA_THREAD_ID = "threadId"
    }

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
        showConversation()
    }

    /** Fills R.id.bubble_container with the channel's posts. */
    private fun showConversation() {
        TODO("GAPS §7")
    }
}

package com.zalvono.dschat.data.model

/** One chat post as the server lists it. */
data class Post(
    val postId: Long = 0,
    val message: String? = null,
    /** The attached file's name; such a post has a thumbnail. */
    val file: String? = null,
    /** A sticker sent as the post, and a sticker used as an emoji in its text; 0 for none. */
    val stickerId: Int = 0,
    val emojiId: Int = 0,
)

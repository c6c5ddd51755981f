/*
 * Stand-in for the NAS chat service's image calls (see NasServer): user avatars, stickers, link
 * preview (Open Graph) images and attachment thumbnails, answered as small solid-colour PNGs made
 * at request time; a missing image is error 120.
 */
package standin.nas

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object ImageApis {
    private const val ERR_NO_IMAGE = 120
    private const val STICKER_COUNT = 8

    /** The avatar colours, by the users' 1-based colour id. */
    private val colors = intArrayOf(0xFA9C3E, 0xA18AE5, 0xFA8282, 0x94BF13, 0x4CBF73, 0x1DBFBF, 0x24BFF2, 0x499DF2, 0x3D82D1)

    fun register(server: NasServer) {
        val state = server.state
        server.api("SYNO.Chat.Sticker", "entry.cgi", 1, 1)
        // Only the user's current avatar version exists.
        server.method("SYNO.Chat.User", "avatar") { call ->
            call.user()
            val user = state.users.firstOrNull { it.userId.toString() == call.param("user_id") }
            if (user == null || user.avatarVersion <= 0 || call.param("avatar_version") != "${user.avatarVersion}") throw WebError(ERR_NO_IMAGE)
            png(colors[(user.avatarColor - 1).coerceIn(colors.indices)])
        }
        server.method("SYNO.Chat.Sticker", "get") { call ->
            call.user()
            val id = call.param("sticker_id").toIntOrNull() ?: 0
            if (id !in 1..STICKER_COUNT) throw WebError(ERR_NO_IMAGE)
            png(colors[id])
        }
        // A preview exists for a link that the post's message holds.
        server.method("SYNO.Chat.Post", "og_image") { call ->
            val post = post(call)
            if (!post.message.contains(call.param("url"))) throw WebError(ERR_NO_IMAGE)
            png(colors[1])
        }
        server.method("SYNO.Chat.Post", "thumbnail") { call ->
            if (post(call).file == null) throw WebError(ERR_NO_IMAGE)
            png(colors[0])
        }
    }

    /** The `post_id` post, in a channel of the session's user. */
    private fun post(call: WebCall): NasPost {
        val uid = call.user().userId
        val state = call.server.state
        return state.posts.firstOrNull { post ->
            post.postId.toString() == call.param("post_id") && state.channels.any { it.channelId == post.channelId && uid in it.members }
        } ?: throw WebError(ERR_NO_IMAGE)
    }

    private fun png(rgb: Int, size: Int = 48): ByteArray {
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, size, size, IntArray(size * size) { rgb }, 0, size)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}

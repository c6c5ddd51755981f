/*
 * The stand-in NAS's in-memory state (see NasServer), seeded from stubs/nas-seed.json (the setting
 * `nas.seed` names another file).
 */
package standin.nas

import com.google.gson.Gson
import java.io.File

class NasUser(
    val userId: Int = 0,
    val account: String = "",
    var password: String = "",
    /** Base32 TOTP secret; an account with one signs in with a one-time code. */
    val otpSecret: String? = null,
    val privileges: List<String> = emptyList(),
    val avatarColor: Int = 1,
    /** "human" or "bot" (a bot never signs in). */
    val type: String = "human",
    val nickname: String? = null,
    val chatBotOutgoingUrl: String? = null,
    /** Raised on every avatar change; 0 means no avatar. */
    val avatarVersion: Long = 1,
)

/** A chat channel; the per-user maps are keyed by user id. */
class NasChannel(
    val channelId: Int = 0,
    val name: String? = null,
    /** "channel", "conversation" or "chatbot". */
    val type: String = "channel",
    val members: List<Int> = emptyList(),
    val encrypted: Boolean = false,
    val starredBy: List<Int> = emptyList(),
    val hiddenBy: List<Int> = emptyList(),
    val unread: MutableMap<String, Int> = mutableMapOf(),
    /** Per user id: the unread posts of each thread (by thread id). */
    val unreadThreads: MutableMap<String, MutableMap<Long, Int>> = mutableMapOf(),
    val lastViewAt: Map<String, Long> = emptyMap(),
)

class NasPost(val postId: Long = 0, val channelId: Int = 0, val threadId: Long = 0, val creatorId: Int = 0,
              val message: String = "", val createAt: Long = 0,
              /** The attached file's name; such a post has a thumbnail. */
              val file: String? = null,
              /** A sticker sent as the post, and a sticker used as an emoji in its text; 0 for none. */
              val stickerId: Int = 0, val emojiId: Int = 0)

/** A signed-in session: sent back as the `id` cookie (or the `_sid` parameter). */
class NasSession(val sid: String, val account: String, val session: String)

class NasState(
    val users: MutableList<NasUser> = mutableListOf(),
    val channels: MutableList<NasChannel> = mutableListOf(),
    val posts: MutableList<NasPost> = mutableListOf(),
    /** Whether the server lets its users encrypt channels. */
    var allowEncryption: Boolean = true,
) {
    @Transient
    val sessions = HashMap<String, NasSession>()

    @Transient
    val push = PushState()

    fun user(account: String): NasUser? = users.firstOrNull { it.account == account }

    /** Opens a session for a signed-in user and returns its sid. */
    fun newSession(account: String, session: String): String =
        java.util.UUID.randomUUID().toString().also { sessions[it] = NasSession(it, account, session) }

    companion object {
        fun seed(file: File = File(System.getProperty("nas.seed") ?: "stubs/nas-seed.json")): NasState =
            file.reader().use { Gson().fromJson(it, NasState::class.java) }
    }
}

/*
 * Stand-in for the NAS's push sender (see NasServer): builds the push message of a new post as
 * the push service delivers it (a NotificationVo JSON, encrypted with the user's SAS key once one
 * was exchanged), and answers the notification calls: snooze a channel, SAS key exchange (X25519).
 */
package standin.nas

import com.google.gson.Gson
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/** Per user id: the SAS shared key, and per channel id when its notifications resume (ms). */
class PushState {
    val sasKeys = HashMap<Int, ByteArray>()
    val snoozedUntil = HashMap<Pair<Int, Int>, Long>()
}

object PushApis {
    const val SNOOZE_MS = 3_600_000L
    private val random = SecureRandom()
    private val gson = Gson()

    fun register(server: NasServer) {
        val push = server.state.push
        server.api("SYNO.Chat.Notification", "entry.cgi", 1, 1)
        server.method("SYNO.Chat.Notification", "snooze") { call ->
            val uid = call.user().userId
            val channel = server.state.channels.firstOrNull { it.channelId.toString() == call.param("channel_id") && uid in it.members }
                ?: throw WebError(WebApi.ERR_PERMISSION)
            val until = System.currentTimeMillis() + SNOOZE_MS
            push.snoozedUntil[uid to channel.channelId] = until
            mapOf("snooze_until" to until)
        }
        server.method("SYNO.Chat.Notification", "exchange_key") { call ->
            val uid = call.user().userId
            val clientKey = X25519PublicKeyParameters(Base64.getDecoder().decode(call.param("public_key")))
            val key = X25519PrivateKeyParameters(random)
            val secret = ByteArray(32).also { X25519Agreement().apply { init(key) }.calculateAgreement(clientKey, it, 0) }
            push.sasKeys[uid] = MessageDigest.getInstance("SHA-256").digest(secret)
            mapOf("public_key" to encode(key.generatePublicKey().encoded))
        }
    }

    /** The push of [post] to user [userId]: "[channel] message"; null while the channel is snoozed. */
    fun payload(state: NasState, post: NasPost, userId: Int): String? {
        if ((state.push.snoozedUntil[userId to post.channelId] ?: 0) > System.currentTimeMillis()) return null
        val name = state.channels.first { it.channelId == post.channelId }.name
        val text = "[$name] ${post.message}"
        val extra = mapOf("channel_id" to post.channelId, "post_id" to post.postId, "thread_id" to post.threadId, "timestamp" to post.createAt)
        val key = state.push.sasKeys[userId] ?: return gson.toJson(mapOf("raw_data" to text, "extra_data" to extra))
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val cipher = ChaCha20Poly1305().apply { init(true, AEADParameters(KeyParameter(key), 128, nonce)) }
        val plain = text.toByteArray()
        val sealed = ByteArray(cipher.getOutputSize(plain.size))
        cipher.doFinal(sealed, cipher.processBytes(plain, 0, plain.size, sealed, 0))
        val encrypted = gson.toJson(mapOf("function" to "chacha20poly1305", "ciphertext" to encode(sealed), "nonce" to encode(nonce)))
        return gson.toJson(mapOf("raw_data" to "[$name] New message", "encrypted_data" to encode(encrypted.toByteArray()), "extra_data" to extra))
    }

    private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
}

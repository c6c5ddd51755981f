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
)

/** A signed-in session: sent back as the `id` cookie (or the `_sid` parameter). */
class NasSession(val sid: String, val account: String, val session: String)

class NasState(val users: MutableList<NasUser> = mutableListOf()) {
    @Transient
    val sessions = HashMap<String, NasSession>()

    fun user(account: String): NasUser? = users.firstOrNull { it.account == account }

    /** Opens a session for a signed-in user and returns its sid. */
    fun newSession(account: String, session: String): String =
        java.util.UUID.randomUUID().toString().also { sessions[it] = NasSession(it, account, session) }

    companion object {
        fun seed(file: File = File(System.getProperty("nas.seed") ?: "stubs/nas-seed.json")): NasState =
            file.reader().use { Gson().fromJson(it, NasState::class.java) }
    }
}

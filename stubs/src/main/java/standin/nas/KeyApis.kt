/*
 * Stand-in for the NAS chat service's user-key calls (see NasServer): each user's public key and
 * passphrase-sealed private key, as EncryptActivity stores them.
 */
package standin.nas

object KeyApis {
    private class Keys(val public_key: String, val private_key: String)

    fun register(server: NasServer) {
        val keys = HashMap<String, Keys>()
        server.api("SYNO.Chat.User", "entry.cgi", 1, 2)
        server.method("SYNO.Chat.User", "get_key") { call -> keys[call.user().account] }
        // Needs the channel_encryption privilege; only version 2 (renew) replaces a different key.
        server.method("SYNO.Chat.User", "set_key") { call ->
            val user = call.user()
            val publicKey = call.param("public_key")
            if ("channel_encryption" !in user.privileges ||
                call.version < 2 && keys[user.account].let { it != null && it.public_key != publicKey }
            ) throw WebError(WebApi.ERR_PERMISSION)
            keys[user.account] = Keys(publicKey, call.param("private_key"))
        }
    }
}

package com.zalvono.dschat.data.key

import kotlin.jvm.JvmStatic

/**
 * The user's encryption key pair, each key Base64 encoded. The private key is absent until the
 * user decrypts it with the passphrase.
 */
data class SyKeyPair(
    val publicKey: String? = null,
    val privateKey: String? = null,
) {
    companion object {
        @JvmStatic
        fun noPublicKey(keyPair: SyKeyPair?): Boolean = keyPair?.publicKey.isNullOrEmpty()

        @JvmStatic
        fun noPrivateKey(keyPair: SyKeyPair?): Boolean = keyPair?.privateKey.isNullOrEmpty()
    }
}

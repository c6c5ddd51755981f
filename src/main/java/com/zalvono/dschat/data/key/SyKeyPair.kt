package com.zalvono.dschat.data.key

import android.util.Base64
import java.security.SecureRandom
import org.bouncycastle.crypto.generators.SCrypt
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/**
 * The user's X25519 encryption key pair, each key Base64 encoded. The private key is absent until
 * the user decrypts it with the passphrase.
 */
data class SyKeyPair(
    val publicKey: String? = null,
    val privateKey: String? = null,
) {
    companion object {
        private val random = SecureRandom()

        @JvmStatic
        fun noPublicKey(keyPair: SyKeyPair?): Boolean = keyPair?.publicKey.isNullOrEmpty()

        @JvmStatic
        fun noPrivateKey(keyPair: SyKeyPair?): Boolean = keyPair?.privateKey.isNullOrEmpty()

        fun generate(): SyKeyPair {
            val key = X25519PrivateKeyParameters(random)
            return SyKeyPair(encode(key.generatePublicKey().encoded), encode(key.encoded))
        }

        /**
         * [privateKey] sealed with a key derived from [passphrase] (scrypt, then ChaCha20-Poly1305):
         * Base64 of salt (16 bytes), nonce (12) and ciphertext.
         */
        fun seal(privateKey: String, passphrase: String): String {
            val salt = ByteArray(16).also { random.nextBytes(it) }
            val nonce = ByteArray(12).also { random.nextBytes(it) }
            return encode(salt + nonce + crypt(true, passphrase, salt, nonce, Base64.decode(privateKey, Base64.NO_WRAP)))
        }

        /** Opens [seal]'s output; a wrong passphrase throws InvalidCipherTextException. */
        fun open(sealed: String, passphrase: String): String {
            val bytes = Base64.decode(sealed, Base64.NO_WRAP)
            return encode(crypt(false, passphrase, bytes.copyOf(16), bytes.copyOfRange(16, 28), bytes.copyOfRange(28, bytes.size)))
        }

        private fun crypt(encrypt: Boolean, passphrase: String, salt: ByteArray, nonce: ByteArray, input: ByteArray): ByteArray {
            val key = SCrypt.generate(passphrase.toByteArray(), salt, 1 shl 14, 8, 1, 32)
            val cipher = ChaCha20Poly1305().apply { init(encrypt, AEADParameters(KeyParameter(key), 128, nonce)) }
            val out = ByteArray(cipher.getOutputSize(input.size))
            cipher.doFinal(out, cipher.processBytes(input, 0, input.size, out, 0))
            return out
        }

        private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}

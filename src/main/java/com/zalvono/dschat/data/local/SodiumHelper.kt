package com.zalvono.dschat.data.local

import android.util.Base64
import com.zalvono.dschat.data.exception.SodiumException
import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * The box/secretbox operations of the chat's end-to-end encryption.
 */
class SodiumHelper {

    /**
     * Decrypts a push message encrypted with the SAS shared key.
     *
     * @param function the server's name of the cipher used
     * @param ciphertext Base64 ciphertext
     * @param nonce Base64 nonce
     * @param sharedKeyEncoded the stored SAS shared key, Base64
     * @return the plain message
     * @throws SodiumException when the message cannot be decrypted
     */
    @Throws(SodiumException::class)
    fun decryptNotification(
        function: String?,
        ciphertext: String?,
        nonce: String?,
        sharedKeyEncoded: String?,
    ): String? {
        if (function != FUNCTION_CHACHA20_POLY1305) throw SodiumException("unknown cipher $function")
        return try {
            val input = decode(ciphertext)
            val cipher = ChaCha20Poly1305()
            cipher.init(false, AEADParameters(KeyParameter(decode(sharedKeyEncoded)), 128, decode(nonce)))
            val out = ByteArray(cipher.getOutputSize(input.size))
            val length = cipher.processBytes(input, 0, input.size, out, 0)
            String(out, 0, length + cipher.doFinal(out, length), Charsets.UTF_8)
        } catch (e: Exception) {
            throw SodiumException("decrypt notification", e)
        }
    }

    /**
     * X25519 key agreement with the server: [exchange] sends our public key and returns the
     * server's (both Base64). Returns the shared key, SHA-256 of the shared secret, Base64.
     */
    fun exchangeSasKey(exchange: (publicKey: String) -> String): String {
        val privateKey = X25519PrivateKeyParameters(SecureRandom())
        val serverKey = X25519PublicKeyParameters(decode(exchange(encode(privateKey.generatePublicKey().encoded))))
        val secret = ByteArray(X25519PrivateKeyParameters.SECRET_SIZE)
        X25519Agreement().apply { init(privateKey) }.calculateAgreement(serverKey, secret, 0)
        return encode(MessageDigest.getInstance("SHA-256").digest(secret))
    }

    private fun decode(text: String?): ByteArray = Base64.decode(text, Base64.NO_WRAP)

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    companion object {
        const val FUNCTION_CHACHA20_POLY1305 = "chacha20poly1305"
    }
}

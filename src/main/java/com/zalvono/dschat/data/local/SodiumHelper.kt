package com.zalvono.dschat.data.local

import com.zalvono.dschat.data.exception.SodiumException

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
        TODO("GAPS §7")
    }
}

package com.zalvono.dschat.data.vo.chat

/**
 * The JSON inside a push message's `encrypted_data` (after Base64 decoding): the cipher's name,
 * the ciphertext and the nonce.
 */
data class SasEncryptVo(
    val function: String? = null,
    val ciphertext: String? = null,
    val nonce: String? = null,
)

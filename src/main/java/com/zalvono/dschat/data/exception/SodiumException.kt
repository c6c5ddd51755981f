package com.zalvono.dschat.data.exception

/**
 * An encryption or decryption step (box, secretbox, key derivation) failed.
 */
class SodiumException @JvmOverloads constructor(
    message: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause)

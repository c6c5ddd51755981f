package com.zalvono.sylibx.login.codeauth

/**
 * One Noise handshake (Curve25519 / ChaChaPoly / SHA-256) with the server, as the initiator:
 * pattern IK for a code or password sign-in (the server's static key `rs` is known in advance),
 * pattern KK to resume a session with the keys kept in [NoiseData]. Messages are Base64 strings.
 */
class NoiseHelper {
    /**
     * Starts an IK handshake with a new key pair towards the server key [rs].
     */
    fun init(rs: String): NoiseHelper = TODO("GAPS §2")

    /**
     * Starts an IK handshake towards the server key kept in [noise]; with [reuse] the key pair
     * kept there is used again, else a new one is made.
     */
    fun init(noise: NoiseData, reuse: Boolean): NoiseHelper = TODO("GAPS §2")

    /**
     * Starts a KK handshake (session resume) with the key pair and server key kept in [noise].
     */
    fun init(noise: NoiseData): NoiseHelper = TODO("GAPS §2")

    /**
     * Writes the initiator's handshake message.
     */
    fun write(): String = TODO("GAPS §2")

    /**
     * Reads the server's handshake reply; throws when it does not verify.
     */
    fun read(msg: String): Unit = TODO("GAPS §2")

    /**
     * The handshake hash once the handshake is complete, Base64.
     */
    val handshakeHash: String
        get() = TODO("GAPS §2")

    /**
     * This side's static public key, Base64.
     */
    val publicKeyString: String
        get() = TODO("GAPS §2")

    /**
     * This side's static private key, Base64.
     */
    val privateKeyString: String
        get() = TODO("GAPS §2")
}

package com.zalvono.sylibx.login.codeauth

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.math.ec.rfc7748.X25519

/**
 * One Noise handshake (Curve25519 / ChaChaPoly / SHA-256) with the server, as the initiator:
 * pattern IK for a code or password sign-in (the server's static key `rs` is known in advance),
 * pattern KK to resume a session with the keys kept in [NoiseData]. Keys and messages are
 * URL-safe Base64 strings without padding.
 */
class NoiseHelper {
    private lateinit var s: ByteArray
    private lateinit var rs: ByteArray
    private var e = ByteArray(0)
    private var isKK = false
    private var h = ByteArray(0)
    private var ck = ByteArray(0)
    private var k = ByteArray(0)
    private var n = 0L

    /**
     * Starts an IK handshake with a new key pair towards the server key [rs].
     */
    fun init(rs: String): NoiseHelper = start(newKey(), rs, false)

    /**
     * Starts an IK handshake towards the server key kept in [noise]; with [reuse] the key pair
     * kept there is used again, else a new one is made.
     */
    fun init(noise: NoiseData, reuse: Boolean): NoiseHelper =
        start(if (reuse) decode(noise.sk) else newKey(), noise.rs, false)

    /**
     * Starts a KK handshake (session resume) with the key pair and server key kept in [noise].
     */
    fun init(noise: NoiseData): NoiseHelper = start(decode(noise.sk), noise.rs, true)

    private fun start(sk: ByteArray, rs: String, kk: Boolean): NoiseHelper {
        s = sk
        this.rs = decode(rs)
        isKK = kk
        // The protocol name is exactly 32 bytes, so it is the initial hash as it is.
        h = "Noise_${if (kk) "KK" else "IK"}_25519_ChaChaPoly_SHA256".toByteArray()
        ck = h
        mixHash(ByteArray(0))
        if (kk) mixHash(publicKey(s))
        mixHash(this.rs)
        return this
    }

    /**
     * Writes the initiator's handshake message: `-> e, es, s, ss` (IK) or `-> e, es, ss` (KK).
     */
    fun write(): String {
        e = newKey()
        val ePub = publicKey(e)
        mixHash(ePub)
        mixKey(dh(e, rs))
        val sPart = if (isKK) ByteArray(0) else encryptAndHash(publicKey(s))
        mixKey(dh(s, rs))
        return encode(ePub + sPart + encryptAndHash(ByteArray(0)))
    }

    /**
     * Reads the server's handshake reply (`<- e, ee, se`); throws when it does not verify.
     */
    fun read(msg: String) {
        val m = decode(msg)
        val re = m.copyOf(X25519.POINT_SIZE)
        mixHash(re)
        mixKey(dh(e, re))
        mixKey(dh(s, re))
        val payload = m.copyOfRange(X25519.POINT_SIZE, m.size)
        crypt(false, payload)
        mixHash(payload)
    }

    /**
     * The handshake hash once the handshake is complete, Base64.
     */
    val handshakeHash: String
        get() = encode(h)

    /**
     * This side's static public key, Base64.
     */
    val publicKeyString: String
        get() = encode(publicKey(s))

    /**
     * This side's static private key, Base64.
     */
    val privateKeyString: String
        get() = encode(s)

    private fun mixHash(data: ByteArray) {
        h = MessageDigest.getInstance("SHA-256").digest(h + data)
    }

    private fun mixKey(ikm: ByteArray) {
        val temp = hmac(ck, ikm)
        ck = hmac(temp, byteArrayOf(1))
        k = hmac(temp, ck + byteArrayOf(2))
        n = 0
    }

    private fun encryptAndHash(plain: ByteArray): ByteArray = crypt(true, plain).also { mixHash(it) }

    /**
     * ChaCha20-Poly1305 under the current key, nonce 4 zero bytes + the counter (little endian),
     * the handshake hash as associated data.
     */
    private fun crypt(encrypt: Boolean, input: ByteArray): ByteArray {
        val nonce = ByteArray(12)
        for (i in 0..7) nonce[4 + i] = (n shr 8 * i).toByte()
        n++
        val cipher = ChaCha20Poly1305()
        cipher.init(encrypt, AEADParameters(KeyParameter(k), 128, nonce, h))
        val out = ByteArray(cipher.getOutputSize(input.size))
        cipher.doFinal(out, cipher.processBytes(input, 0, input.size, out, 0))
        return out
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }

    private fun newKey() = ByteArray(X25519.SCALAR_SIZE).also { X25519.generatePrivateKey(SecureRandom(), it) }

    private fun publicKey(sk: ByteArray) = ByteArray(X25519.POINT_SIZE).also { X25519.generatePublicKey(sk, 0, it, 0) }

    private fun dh(sk: ByteArray, pk: ByteArray) =
        ByteArray(X25519.POINT_SIZE).also { X25519.scalarMult(sk, 0, pk, 0, it, 0) }

    private fun encode(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    private fun decode(text: String): ByteArray = Base64.decode(text, Base64.URL_SAFE)
}

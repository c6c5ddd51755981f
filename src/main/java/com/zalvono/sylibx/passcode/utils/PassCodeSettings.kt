package com.zalvono.sylibx.passcode.utils

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Passcode settings kept in SharedPreferences: a salted SHA-256 hash of the passcode (never the
 * passcode itself) and the expiration, i.e. how many minutes the app may stay in background before
 * the passcode is asked again. [init] must be called (by the Application) before any other member;
 * until then they throw [IllegalStateException].
 */
object PassCodeSettings {
    private const val PREFS_NAME = "sylibx_passcode"
    private const val KEY_HASH = "passcode_hash"
    private const val KEY_SALT = "passcode_salt"
    private const val KEY_EXPIRATION = "passcode_expiration"
    private const val KEY_EXPIRATION_DURATION = "passcode_expiration_duration"
    private const val MINUTE_MS = 60_000L

    /** Minimum passcode length accepted by [setPassCode]. */
    const val MIN_LENGTH = 4

    private var prefs: SharedPreferences? = null

    @JvmStatic
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun prefs(): SharedPreferences =
        checkNotNull(prefs) { "PassCodeSettings.init(context) was not called" }

    /** True when a passcode is set. */
    @JvmStatic
    val passCodeEnable: Boolean
        get() = prefs().contains(KEY_HASH)

    /** Stores [passCode] (as a salted hash), which turns the passcode on. */
    @JvmStatic
    fun setPassCode(passCode: String) {
        require(passCode.length >= MIN_LENGTH) { "passcode shorter than $MIN_LENGTH" }
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        prefs().edit()
            .putString(KEY_SALT, salt.toHex())
            .putString(KEY_HASH, hash(salt, passCode))
            .apply()
    }

    /** Whether [passCode] matches the stored one; false when none is set. */
    @JvmStatic
    fun checkPassCode(passCode: String): Boolean {
        val salt = prefs().getString(KEY_SALT, null) ?: return false
        val stored = prefs().getString(KEY_HASH, null) ?: return false
        return MessageDigest.isEqual(stored.toByteArray(), hash(salt.fromHex(), passCode).toByteArray())
    }

    /** Turns the passcode off. */
    @JvmStatic
    fun clearPassCode() {
        prefs().edit().remove(KEY_HASH).remove(KEY_SALT).apply()
    }

    /** Expiration in minutes (0 = ask on every return from background). */
    @JvmStatic
    fun getPassCodeExpiration(): Int = prefs().getInt(KEY_EXPIRATION, 0)

    /** Stores the expiration in minutes (negative values count as 0) and its duration in ms. */
    @JvmStatic
    fun setPassCodeExpiration(minutes: Int) {
        val value = minutes.coerceAtLeast(0)
        prefs().edit()
            .putInt(KEY_EXPIRATION, value)
            .putLong(KEY_EXPIRATION_DURATION, value * MINUTE_MS)
            .apply()
    }

    /** Time in ms the app may stay in background before the passcode is asked again. */
    @JvmStatic
    fun getPassCodeExpirationDuration(): Long = prefs().getLong(KEY_EXPIRATION_DURATION, 0L)

    private fun hash(salt: ByteArray, passCode: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(salt)
        return digest.digest(passCode.toByteArray(Charsets.UTF_8)).toHex()
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private fun String.fromHex(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}

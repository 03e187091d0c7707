package com.talravio.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The app-lock PIN, kept in private SharedPreferences as a random salt and the SHA-256 hash of
 * salt and PIN; the PIN itself is never stored.
 */
object PinManager {
    private const val PREFS = "talravio_pin"
    private const val KEY_SALT = "pin_salt"
    private const val KEY_HASH = "pin_hash"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isPinSet(ctx: Context): Boolean = prefs(ctx).contains(KEY_HASH)

    /** Replaces any PIN set before, with a fresh salt. */
    fun setPin(ctx: Context, pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        prefs(ctx).edit()
            .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_HASH, Base64.encodeToString(hash(salt, pin), Base64.NO_WRAP))
            .apply()
    }

    /** False when no PIN is set. */
    fun verifyPin(ctx: Context, pin: String): Boolean {
        val salt = prefs(ctx).getString(KEY_SALT, null) ?: return false
        val stored = prefs(ctx).getString(KEY_HASH, null) ?: return false
        return MessageDigest.isEqual(
            Base64.decode(stored, Base64.NO_WRAP), hash(Base64.decode(salt, Base64.NO_WRAP), pin)
        )
    }

    /** Stores [next] only when [current] verifies; otherwise the old PIN stays. */
    fun changePin(ctx: Context, current: String, next: String): Boolean {
        if (!verifyPin(ctx, current)) return false
        setPin(ctx, next)
        return true
    }

    private fun hash(salt: ByteArray, pin: String): ByteArray =
        MessageDigest.getInstance("SHA-256").run { update(salt); digest(pin.toByteArray(Charsets.UTF_8)) }
}

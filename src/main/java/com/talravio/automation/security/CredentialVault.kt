package com.talravio.automation.security

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypted credential storage using Android Keystore.
 *
 * All credentials are encrypted with AES-256-GCM
 * using a key stored in the Android Keystore.
 * The encrypted data is stored in SharedPreferences.
 */
class CredentialVault(private val ctx: Context) {

    companion object {
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val KEY_ALIAS = "talravio_automation_credentials"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val PREFS_NAME = "automation_credentials"
        private const val TAG_LENGTH_BITS = 128
    }

    private val prefs: SharedPreferences by lazy {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Store an encrypted credential.
     * @param key credential name
     * @param value plaintext value to encrypt and store
     */
    fun store(key: String, value: String) {
        // The key must exist before loadKey(), whose cast fails when the alias is missing.
        ensureKey()
        val secretKey = loadKey()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed: the key requires randomized encryption, so the cipher picks a fresh IV
        // on each call.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        // Read the IV only after init(). It must be stored alongside the ciphertext, or decryption
        // is impossible.
        val iv = cipher.iv
        // The GCM tag is appended to the returned ciphertext, so it is stored together with the
        // data.
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))

        // Both entries go in one edit, so they are written together. apply() writes to disk in the
        // background.
        prefs.edit()
            .putString("$key.iv", Base64.encodeToString(iv, Base64.NO_WRAP))
            .putString("$key.data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .apply()
    }

    /**
     * Retrieve and decrypt a credential.
     * @param key credential name
     * @return decrypted value, or null if not found or decryption failed
     */
    fun retrieve(key: String): String? {
        // Both parts must be present; if either is missing the result is null.
        val ivB64 = prefs.getString("$key.iv", null) ?: return null
        val dataB64 = prefs.getString("$key.data", null) ?: return null

        return try {
            val secretKey = loadKey()
            val iv = Base64.decode(ivB64, Base64.NO_WRAP)
            val encrypted = Base64.decode(dataB64, Base64.NO_WRAP)

            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The tag length must match the one used when encrypting.
            val spec = GCMParameterSpec(TAG_LENGTH_BITS, iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
            val decrypted = cipher.doFinal(encrypted)
            String(decrypted, Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Delete a stored credential.
     */
    fun delete(key: String) {
        prefs.edit()
            .remove("$key.iv")
            .remove("$key.data")
            .apply()
    }

    /**
     * Check if a credential exists.
     */
    fun exists(key: String): Boolean {
        // Only the data entry is checked; the IV entry is not.
        return prefs.contains("$key.data")
    }

    /**
     * List all stored credential keys (names only, not values).
     */
    fun listKeys(): List<String> {
        // Every credential has exactly one ".data" entry in this file, so one name is listed per
        // credential.
        return prefs.all.keys
            .filter { it.endsWith(".data") }
            .map { it.removeSuffix(".data") }
    }

    private fun ensureKey() {
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER)
        // An AndroidKeyStore instance must be loaded with null before any lookup.
        keyStore.load(null)
        // The key is created once and reused; it is never rotated.
        if (keyStore.containsAlias(KEY_ALIAS)) return

        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build()

        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        keyGen.init(spec)
        keyGen.generateKey()
    }

    private fun loadKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER)
        keyStore.load(null)
        // Throws if the alias is missing or holds a non-secret entry.
        val entry = keyStore.getEntry(KEY_ALIAS, null) as KeyStore.SecretKeyEntry
        return entry.secretKey
    }
}

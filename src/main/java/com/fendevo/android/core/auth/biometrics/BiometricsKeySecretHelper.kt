/*
 * Wraps the Android Keystore for AES keys in CBC mode with PKCS7 padding, which require user
 * authentication. With no validity period set, each cipher use must be authorised through a
 * prompt. The module checks for a key, creates it once, then fetches it and pairs it with a cipher
 * whose transformation matches the key's parameters.
 */
package com.fendevo.android.core.auth.biometrics

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import androidx.annotation.RequiresApi

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

@RequiresApi(Build.VERSION_CODES.M)
object BiometricsKeySecretHelper {
    private const val ALGORITHM = KeyProperties.KEY_ALGORITHM_AES
    private const val BLOCK_MODE = KeyProperties.BLOCK_MODE_CBC
    private const val PADDING = KeyProperties.ENCRYPTION_PADDING_PKCS7
    private const val KEY_STORE_NAME = "AndroidKeyStore"

    /**
     * Loaded once when the object is initialised and used for the existence check and deletion.
     */
    private val keyStore = KeyStore.getInstance(KEY_STORE_NAME).apply { load(null) }

    fun getCipher(): Cipher {
        // Gives "AES/CBC/PKCS7Padding", which must match the block mode and padding the key was
        // generated with.
        val transformation = "${ALGORITHM}/${BLOCK_MODE}/${PADDING}"
        return Cipher.getInstance(transformation)
    }

    fun getSecretKey(keyName: String?): SecretKey {
        val keyStore = KeyStore.getInstance(KEY_STORE_NAME)
        keyStore.load(null)
        return keyStore.getKey(keyName, null) as SecretKey
    }

    /**
     * By default the key stays valid after new biometrics are enrolled; below API 24 the setting
     * is not applied at all.
     */
    fun generateSecretKey(keyName: String, invalidatedByBiometricEnrollment: Boolean = false) {
        val builder = KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(BLOCK_MODE)
            .setEncryptionPaddings(PADDING)
            .setUserAuthenticationRequired(true)
            .setRandomizedEncryptionRequired(false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment)
        }

        val keyGenerator = KeyGenerator.getInstance(ALGORITHM, KEY_STORE_NAME)
        keyGenerator.init(builder.build())
        keyGenerator.generateKey()
    }

    fun secretKeyExists(keyName: String): Boolean = keyStore.containsAlias(keyName)

    fun deleteSecretKey(keyName: String) = keyStore.deleteEntry(keyName)
}

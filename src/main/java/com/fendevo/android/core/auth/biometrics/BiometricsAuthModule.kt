/*
 * Provides an auth module that guards a user's data with a random password, and that password with
 * an Android Keystore AES key usable only after biometric authentication. For encryption,
 * createCryptoObject in ENCRYPT_MODE yields a cipher that picks its own IV. After the prompt,
 * encryptUserAsync encrypts a fresh UUID password and stores the ciphertext and IV in
 * SecurePreferences under per-username entries. Decryption reverses this: createCryptoObject in
 * DECRYPT_MODE reloads that IV, and decryptUserAsync recovers the password for user.decryptAsync.
 * Decryption therefore depends on an earlier encryption for the same username. Below API 23 no
 * cipher exists and the module key string serves as the password.
 */
package com.fendevo.android.core.auth.biometrics

import android.app.Application
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.biometric.BiometricPrompt
import androidx.core.content.edit

import com.codingdutchmen.android.cdac.secure.SecurePreferences
import com.fendevo.android.core.R
import com.fendevo.android.core.app.IncrowdException
import com.fendevo.android.core.auth.AuthModule
import com.fendevo.android.core.auth.User
import com.fendevo.android.core.dataproviders.Callback

import java.io.IOException
import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec

import kotlin.text.Charsets

class BiometricsAuthModule internal constructor(private val context: Application): AuthModule {
    /**
     * Ensures the shared keystore key exists before any cipher is requested.
     */
    init {
        generateKeyIfNeeded()
    }

    private val preferences: SharedPreferences
        get() = SecurePreferences(context)

    override fun getKey() = "biometrics_auth_module"

    override fun isAvailable(): Boolean {
        return true
    }

    @StringRes
    override fun getName() = R.string.auth_bio_name

    @StringRes
    override fun getDescription() = R.string.auth_bio_description

    @DrawableRes
    override fun getIcon() = R.drawable.ic_fingerprint_24dp

    override fun createLoginFragment() = BiometricsLoginFragment()

    override fun createAuthDialog() = BiometricsAuthDialog()

    override fun createSetupDialog() = BiometricsSetupDialog()

    /**
     * Generates a random password, encrypts it with the biometrics cipher and stores it together
     * with the cipher's IV, then re-encrypts the user with that password by calling user.encryptAsync.
     * Without a cipher the module key is used as password.
     */
    fun encryptUserAsync(user: User, cryptoObject: BiometricPrompt.CryptoObject?, callback: Callback<Void>) {
        var password = getKey()

        if (cryptoObject?.cipher != null) {
            try {
                password = UUID.randomUUID().toString()
                // The cipher must be in ENCRYPT_MODE and authorised by the prompt; otherwise
                // doFinal throws and the branch reports code 27 without touching the user.
                val encrypted = cryptoObject.cipher!!.doFinal(password.toByteArray(Charset.defaultCharset()))
                // No IV was supplied at init, so the cipher generated one; it is stored because
                // decryption must re-initialise with the same IV.
                val iv = cryptoObject.cipher!!.parameters.getParameterSpec(IvParameterSpec::class.java).iv
                val encodedIV = Base64.encodeToString(iv, Base64.DEFAULT)
                preferences.edit {
                    putString(keyForUser(user), Base64.encodeToString(encrypted, Base64.DEFAULT))
                    putString(ivKeyForUser(user), encodedIV)
                }
            } catch (e: Exception) {
                callback.onError(IncrowdException(27, "Failed to create/encrypt biometrics password", e))
                return
            }
        }

        user.encryptAsync(this, password, callback)
    }

    /**
     * Decrypts the stored biometrics password with the given CryptoObject and uses it to decrypt the user.
     * Without a cipher the module key is used as password.
     */
    fun decryptUserAsync(user: User, cryptoObject: BiometricPrompt.CryptoObject?, callback: Callback<Void>) {
        var password = getKey()
        if (cryptoObject?.cipher != null) {
            try {
                // The stored ciphertext is decoded, decrypted with the authorised cipher and read
                // back as the password. The UUID string holds only hex digits and hyphens, so
                // decoding as UTF-8 returns what was encrypted with the default charset. A missing
                // entry decodes to an empty array.
                password = cryptoObject.cipher!!.doFinal(Base64.decode(preferences.getString(keyForUser(user), ""), Base64.DEFAULT)).toString(Charsets.UTF_8)
            } catch (e: Exception) {
                callback.onError(IncrowdException(27, "Failed to decode biometrics password", e))
                return
            }
        }

        user.decryptAsync(this, password, callback)
    }

    fun createCryptoObject(user: User, mode: Int): BiometricPrompt.CryptoObject? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val cipher = BiometricsKeySecretHelper.getCipher()
                val secretKey = BiometricsKeySecretHelper.getSecretKey(KEY_NAME)

                // In encrypt mode the cipher chooses the IV that encryptUserAsync later saves; in
                // decrypt mode the saved IV for this user is required.
                if (mode == Cipher.ENCRYPT_MODE) {
                    cipher.init(mode, secretKey)
                } else {
                    // An IV that was never stored decodes to an empty array.
                    val ivSpec = IvParameterSpec(Base64.decode(preferences.getString(ivKeyForUser(user), ""), Base64.DEFAULT))
                    cipher.init(mode, secretKey, ivSpec)
                }
                return BiometricPrompt.CryptoObject(cipher)
            } catch (exception: Exception) {
                // Listed failures become code 27, which makes the dialog reset the user's
                // biometrics setup. KeyPermanentlyInvalidatedException falls in this group as a
                // subclass of InvalidKeyException. Other exceptions, such as a failed cast when
                // the key is absent, are rethrown unchanged.
                when (exception) {
                    is CertificateException, is IllegalArgumentException, is InvalidAlgorithmParameterException, is InvalidKeyException, is IOException, is KeyStoreException, is NoSuchAlgorithmException, is NoSuchPaddingException, is UnrecoverableKeyException, is UnsupportedOperationException -> {
                        throw IncrowdException(27,"Failed to initialise biometrics cipher", exception)
                    }
                    else -> throw exception
                }
            }
        }
        return null
    }

    /**
     * Entries are per username, e.g. user "ann" gives "bio_module_password-ann".
     */
    private fun keyForUser(user: User) = "${KEY_PASSWORD}-${user.userName}"

    private fun ivKeyForUser(user: User) = "${KEY_PASSWORD_IV}-${user.userName}"

    /**
     * A single key alias serves all users; it is created only when absent.
     */
    private fun generateKeyIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!BiometricsKeySecretHelper.secretKeyExists(KEY_NAME)) {
                BiometricsKeySecretHelper.generateSecretKey(KEY_NAME)
            }
        }
    }

    companion object {
        internal const val TAG = "BiometricsAuthModule"

        private const val KEY_NAME = "bio_module_key"
        private const val KEY_PASSWORD = "bio_module_password"
        private const val KEY_PASSWORD_IV = "bio_module_password_iv"
    }
}

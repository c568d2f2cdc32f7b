/*
 * Runs the biometric login prompt for the current user and turns its outcome into an auth result.
 * The prompt starts from onCreate, using a decrypt-mode CryptoObject from the biometrics module
 * when one can be built. On success the spinner is shown and the authorised cipher goes to
 * decryptUserAsync, whose callback reports the user to the parent AuthListener and dismisses.
 * Failures from cipher setup, the prompt or decryption all meet in handleError: codes 26 and 27
 * reset the user's auth module behind a non-cancelable notice, and any other code goes to the
 * listener.
 */
package com.fendevo.android.core.auth.biometrics

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.biometric.BiometricPrompt
import androidx.fragment.app.DialogFragment

import com.codingdutchmen.android.cdac.utils.DLog
import com.codingdutchmen.android.cdac.utils.FragmentUtils
import com.codingdutchmen.incrowd.android.framework.app.LibraryApp
import com.codingdutchmen.incrowd.android.framework.fragment.dialogs.GenericDialogFragment
import com.google.android.material.snackbar.Snackbar
import com.fendevo.android.core.R
import com.fendevo.android.core.app.IncrowdException
import com.fendevo.android.core.auth.AuthListener
import com.fendevo.android.core.dataproviders.Callback

import java.util.concurrent.Executor

import javax.crypto.Cipher

class BiometricsAuthDialog: DialogFragment() {
    /**
     * Both values are read when the fragment is constructed; the cast throws ClassCastException if
     * the module registered under this key is of another type.
     */
    private val user = LibraryApp.getCurrent().currentUser
    private val biometricsModule = LibraryApp.getCurrent().authFactory.getModule("biometrics_auth_module") as BiometricsAuthModule

    /**
     * Lazy, so the parent lookup waits for first use; at construction the fragment is not yet
     * attached to any parent.
     */
    private val listener by lazy {
        FragmentUtils.getParent(this, AuthListener::class.java, true) as AuthListener
    }

    /**
     * Created on the constructing thread, so prompt callbacks posted through it run on that
     * thread's looper.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, 0)
        // The callback properties below are initialised during construction, so authCallback
        // already exists here even though it is declared later in the class.
        showBiometricsDialog()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_biometrics, container, false)
    }

    private fun showBiometricsDialog() {
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.auth_bio_auth_title))
            .setNegativeButtonText(getString(R.string.cancel))
            .setConfirmationRequired(false)
            .build()

        // The executor posts each prompt callback to the handler instead of running it on the
        // caller's thread.
        val dialog = BiometricPrompt(this, Executor { handler.post(it) }, authCallback)
        try {
            // Returns null below API 23; the prompt then runs without crypto, and decryption later
            // falls back to the module key as password. Cipher setup failures arrive as
            // IncrowdException and skip the prompt.
            val cryptoObject = biometricsModule.createCryptoObject(user, Cipher.DECRYPT_MODE)

            if (cryptoObject != null) {
                dialog.authenticate(promptInfo, cryptoObject)
            } else {
                dialog.authenticate(promptInfo)
            }
        } catch (exception: IncrowdException) {
            handleError(exception)
        }
    }

    private val authCallback = object: BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            DLog.i(BiometricsAuthModule.TAG, "BiometricsAuthDialog.onAuthenticationError() $errorCode, $errString")
            when (errorCode) {
                // Cancellation closes the dialog without calling the listener.
                BiometricPrompt.ERROR_CANCELED, BiometricPrompt.ERROR_NEGATIVE_BUTTON, BiometricPrompt.ERROR_USER_CANCELED -> {
                    // Prompt was cancelled, close the dialog
                    dismiss()
                }
                BiometricPrompt.ERROR_NO_BIOMETRICS -> {
                    // Routed through the code-27 branch of handleError, so the user's biometrics
                    // setup is reset.
                    handleError(IncrowdException(27, "User removed biometrics..."))
                }
                else -> {
                    // Any other error only shows a snackbar and leaves the dialog open; nothing is
                    // shown if there is no activity or window.
                    activity?.window?.decorView?.let { view ->
                        Snackbar.make(view, errString, Snackbar.LENGTH_SHORT).show()
                    }
                }
            }
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            // Assumes onCreateView has run and the layout contains the spinner.
            val spinner = view!!.findViewById<ProgressBar>(R.id.spinner)
            spinner.visibility = View.VISIBLE

            // result.cryptoObject is null when the prompt ran without crypto.
            biometricsModule.decryptUserAsync(user, result.cryptoObject, decryptCallback)
        }
    }

    protected fun handleError(exception: IncrowdException) {
        when (exception.code) {
            // The stored biometrics secret can no longer be used, so the dialog only closes after
            // the user acknowledges the notice; the listener is not called.
            26, 27 -> {
                // Biometrics data can no longer be used, so reset the user's auth module
                user.resetAuthModule()
                GenericDialogFragment.newDialog(DialogInterface.OnClickListener { _, _ ->
                    dismiss()
                }, null, getString(R.string.auth_bio_auth_error), R.string.ok).apply {
                    this.isCancelable = false
                    // Requires that the fragment is still attached to a fragment manager.
                    show(this@BiometricsAuthDialog.fragmentManager!!, "Biometrics-failed")
                }
            }
            else -> {
                listener.onError(exception)
                dismiss()
            }
        }
    }

    private val decryptCallback = object: Callback<Void>() {
        // The Void payload carries nothing; completion alone means the user was decrypted.
        override fun onSuccess(data: Void?) {
            listener.onAuthSuccess(user)
            dismiss()
        }

        override fun onError(exception: IncrowdException) {
            handleError(exception)
        }
    }
}

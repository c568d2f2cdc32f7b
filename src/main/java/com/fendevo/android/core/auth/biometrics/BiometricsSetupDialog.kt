/*
 * Enrolls the app's current user for biometric login in a frameless dialog. onCreate opens a
 * biometric-only prompt with an encrypt cipher. On success, the result's crypto object goes to
 * encryptUserAsync, and then the user is saved, AuthListener is told, and the dialog closes. Codes
 * 22 and 27 reset the user's setup and show a non-cancelable error dialog. Other errors go to the
 * listener and close the dialog, and prompt errors close it after an optional Snackbar.
 */
package com.fendevo.android.core.auth.biometrics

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

/**
 * Dialog for the setup of biometrics.
 */
class BiometricsSetupDialog : DialogFragment() {
    /**
     * Captured when the dialog is constructed and used without a null check.
     */
    private val user = LibraryApp.getCurrent().currentUser
    private val biometricsModule = LibraryApp.getCurrent().authFactory.getModule("biometrics_auth_module") as BiometricsAuthModule
    /**
     * Resolved once from the parent chain on first use.
     */
    private val listener: AuthListener by lazy {
        FragmentUtils.getParent(this@BiometricsSetupDialog, AuthListener::class.java, true) as AuthListener
    }
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme 0 keeps the default theme for the frameless style.
        setStyle(STYLE_NO_FRAME, 0)
        // The prompt opens before the dialog's view is created. Its callbacks arrive later through
        // the handler.
        showBiometricsDialog()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_biometrics, container, false)
    }

    private fun showBiometricsDialog() {
        // Device credentials are disallowed, so only biometrics are accepted. The negative button
        // is then needed to cancel.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.auth_bio_setup_title))
                .setDeviceCredentialAllowed(false)
                .setNegativeButtonText(getString(R.string.cancel))
                .setConfirmationRequired(false)
                .build()
        val prompt = BiometricPrompt(this, Executor { command -> handler.post(command) }, authCallback)
        try {
            // Uses encrypt mode, the counterpart of the login screen's decrypt mode for the same
            // user.
            val cryptoObject = biometricsModule.createCryptoObject(user, Cipher.ENCRYPT_MODE)
            if (null != cryptoObject) {
                prompt.authenticate(promptInfo, cryptoObject)
            } else {
                prompt.authenticate(promptInfo)
            }
        } catch (ex: IncrowdException) {
            handleError(ex)
        }
    }

    protected fun handleError(exception: IncrowdException) {
        when (exception.code) {
            // these errors reset the biometrics setup and show an error dialog
            22, 27 -> {
                user.resetAuthModule()
                // The error dialog is not cancelable, so this dialog is dismissed only from its OK
                // button.
                GenericDialogFragment.newDialog({ _, _ -> dismiss() }, null, getString(R.string.auth_bio_setup_error), R.string.ok).let {
                    it.isCancelable = false
                    it.show(requireFragmentManager(), "Biometrics-failed")
                }
            }
            else -> {
                // Unlike codes 22 and 27, the listener is notified and the dialog closes at once.
                listener.onError(exception)
                dismiss()
            }
        }
    }

    private val authCallback: BiometricPrompt.AuthenticationCallback = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            DLog.i(BiometricsAuthModule.TAG, "BiometricsSetupDialog.onAuthenticationError() $errorCode, $errString")
            // only show message if not user initiated exception
            if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON && errorCode != BiometricPrompt.ERROR_USER_CANCELED && errorCode != BiometricPrompt.ERROR_CANCELED) {
                // The Snackbar is shown only when the activity and its window still exist.
                activity?.window?.decorView?.let {
                    Snackbar.make(it, errString, Snackbar.LENGTH_SHORT).show()
                }
            }
            // Every prompt error closes the dialog, whether or not the user cancelled.
            dismiss()
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            // The spinner is never hidden again, because the dialog either closes or shows the
            // error dialog.
            requireView().findViewById<ProgressBar>(R.id.spinner).visibility = View.VISIBLE
            biometricsModule.encryptUserAsync(user, result.cryptoObject, encryptCallback)
        }
    }
    private val encryptCallback: Callback<Void> = object : Callback<Void>() {
        override fun onSuccess(data: Void?) {
            // Saved before the listener is called, so the listener sees the stored state.
            user.save()
            listener.onAuthSuccess(user)
            dismiss()
        }

        override fun onError(exception: IncrowdException) {
            handleError(exception)
        }
    }
}

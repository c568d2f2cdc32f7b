/*
 * Logs in a stored user with a biometric prompt, then hands the result to the parent screen. The
 * prompt opens from onCreate when the app has no current user, or from the retry button. Its
 * callbacks pass the result's crypto object to the module's decryptUserAsync, and a successful
 * decrypt starts loginHandler.login. loginHandler reports back through this fragment's onSuccess,
 * onError and setIsBusy; it is started in onStart and stopped in onStop. All errors go through
 * handleError, which either only reports them or also resets the user's biometrics setup and
 * leaves the module.
 */
package com.fendevo.android.core.auth.biometrics

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.biometric.BiometricPrompt
import androidx.fragment.app.Fragment

import com.codingdutchmen.android.cdac.utils.DLog
import com.codingdutchmen.android.cdac.utils.FragmentUtils
import com.codingdutchmen.incrowd.android.framework.app.LibraryApp
import com.fendevo.android.core.R
import com.fendevo.android.core.app.IncrowdException
import com.fendevo.android.core.auth.AuthLoginHandler
import com.fendevo.android.core.auth.AuthLoginListener
import com.fendevo.android.core.auth.User
import com.fendevo.android.core.dataproviders.Callback

import java.util.concurrent.Executor
import javax.crypto.Cipher

/**
 * Login screen for Biometrics.
 */
class BiometricsLoginFragment : Fragment(), AuthLoginHandler.AuthLoginScreen {
    /**
     * The module is fetched by key and cast. If that key maps to another type, the cast throws
     * while the fragment is being constructed.
     */
    private val biometricsModule: BiometricsAuthModule = LibraryApp.getCurrent().authFactory.getModule("biometrics_auth_module") as BiometricsAuthModule
    private val loginHandler = AuthLoginHandler()
    /**
     * Read from the arguments on first use. Missing arguments or a missing entry give null, and
     * casting null to the non-null User throws.
     */
    private val user: User by lazy {
        arguments?.getSerializable("EXTRA_USER") as User
    }
    /**
     * Bound to the Looper of the thread that constructs the fragment. The prompt's executor posts
     * every callback here, so they run on that thread.
     */
    private val handler = Handler()
    /**
     * Looked up through the parent fragments or activity on every access. It is never cached.
     */
    private val listener: AuthLoginListener
        get() = FragmentUtils.getParent(this, AuthLoginListener::class.java, true) as AuthLoginListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = LibraryApp.getCurrent()
        if (app.currentUser == null) {
            // only show the prompt when no user is logged in yet
            showBiometricsPrompt()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login_module_bio, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts idle, with back and retry shown and the spinner hidden, until a login attempt
        // sets it busy.
        setIsBusy(false)
        requireView().findViewById<TextView>(R.id.message).text = user.userName
        requireView().findViewById<Button>(R.id.back).setOnClickListener { listener.cancelModule() }
        requireView().findViewById<ImageButton>(R.id.retry).setOnClickListener { showBiometricsPrompt() }
    }

    override fun onStart() {
        super.onStart()
        // Passing this as the screen routes loginHandler's results to onSuccess, onError and
        // setIsBusy below.
        loginHandler.start(context, this)
    }

    override fun onStop() {
        loginHandler.stop(context)
        super.onStop()
    }

    private fun showBiometricsPrompt() {
        val message = getString(R.string.auth_bio_login_title, getString(R.string.app_name))
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(message)
                .setNegativeButtonText(getString(R.string.cancel))
                .setConfirmationRequired(false)
                .build()
        // A new prompt is built on each call, so retry never reuses an earlier prompt.
        val prompt = BiometricPrompt(this, Executor { command -> handler.post(command) }, authCallback)
        try {
            // Without a crypto object the prompt authenticates without crypto, and
            // result.cryptoObject is null when it reaches decryptUserAsync.
            val cryptoObject = biometricsModule.createCryptoObject(user, Cipher.DECRYPT_MODE)
            if (null != cryptoObject) {
                prompt.authenticate(promptInfo, cryptoObject)
            } else {
                prompt.authenticate(promptInfo)
            }
        } catch (ex: IncrowdException) {
            handleError(ex)
        }
    }

    private fun startLogin() {
        // Ignores a second decrypt success while a login is still running.
        if (!loginHandler.isBusy) {
            loginHandler.login(user)
        }
    }

    private fun handleError(exception: IncrowdException) {
        DLog.i(BiometricsAuthModule.TAG, "BiometricsLoginFragment.handleError()", exception)
        when (exception.code) {
            // these errors reset the biometrics login and leave the module
            -4003,
            26,
            27 -> {
                // The reset and the re-offer flag are saved before the listener hears of the
                // error.
                user.resetAuthModule()
                user.setOfferAuthModules(true)
                user.save()
                listener.onError(exception)
                listener.cancelModule()
            }
            else -> listener.onError(exception)
        }
    }

    override fun onError(exception: IncrowdException) {
        // When loginHandler reports -4003, it is rewrapped as code 21 and takes the plain error
        // branch. A -4003 from decrypt reaches handleError directly and still resets.
        handleError(if (exception.code == -4003) IncrowdException(21, exception) else exception)
    }

    override fun onSuccess(user: User) {
        listener.onAuthSuccess(user)
    }

    override fun setIsBusy(isBusy: Boolean) {
        // Busy hides back and retry and shows the spinner; idle does the reverse. requireView
        // throws if the view is gone.
        requireView().findViewById<Button>(R.id.back).visibility = if (isBusy) View.INVISIBLE else View.VISIBLE
        requireView().findViewById<ImageButton>(R.id.retry).visibility = if (isBusy) View.INVISIBLE else View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.spinner).visibility = if (isBusy) View.VISIBLE else View.INVISIBLE
    }

    private val authCallback: BiometricPrompt.AuthenticationCallback = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            DLog.i(BiometricsAuthModule.TAG, "BiometricsLoginFragment.onAuthenticationError() $errorCode: $errString")
            // only override message if not user initiated exception
            if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON && errorCode != BiometricPrompt.ERROR_USER_CANCELED && errorCode != BiometricPrompt.ERROR_CANCELED) {
                requireView().findViewById<TextView>(R.id.message).text = errString
            } else {
                // After a user cancel, the username replaces any earlier error text.
                requireView().findViewById<TextView>(R.id.message).text = user.userName
            }
            setIsBusy(false)
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            // The message is cleared and the spinner shown while decrypting runs in the
            // background.
            requireView().findViewById<TextView>(R.id.message).text = ""
            setIsBusy(true)
            biometricsModule.decryptUserAsync(user, result.cryptoObject, decryptCallback)
        }
    }

    private val decryptCallback: Callback<Void> = object : Callback<Void>() {
        override fun onSuccess(data: Void?) {
            setIsBusy(true)
            startLogin()
        }

        override fun onError(exception: IncrowdException) {
            // Restores the back and retry buttons so the user can try again or leave.
            setIsBusy(false)
            handleError(exception)
        }
    }
}

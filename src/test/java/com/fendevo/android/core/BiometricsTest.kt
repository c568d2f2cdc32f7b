/*
 * Drives the biometrics flows through ExampleActivity under Robolectric: set-up from the menu,
 * re-authentication of the current user, and login of a saved user named by the "user" extra. The
 * prompt's outcome is injected through BiometricTestAccess, and each action is followed by idling
 * the main looper so fragment transactions and callbacks run before the assertions. The current
 * user lives in LibraryApp, which the code under test reads and writes, so each test sets it
 * before starting the activity.
 */
package com.fendevo.android.core

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricTestAccess

import com.codingdutchmen.incrowd.android.framework.app.LibraryApp
import com.fendevo.android.core.auth.User
import com.fendevo.android.core.auth.biometrics.BiometricsLoginFragment
import com.fendevo.android.core.example.ExampleActivity
import com.fendevo.android.core.ui.fragment.item.MessageListFragment
import com.google.android.material.snackbar.Snackbar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BiometricsTest {
    /**
     * A getter, so it reads the application of the running test.
     */
    private val app get() = LibraryApp.getCurrent()

    /**
     * Runs what is queued on the main looper: fragment commits, prompt callbacks and view-model
     * observers.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup takes the activity through create, start and resume; idling then lets the committed
     * fragment and its view come up.
     */
    private fun start(intent: Intent = Intent()) =
        Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get().also { idle() }

    private fun open(activity: ExampleActivity, menuItem: Int) {
        // Selects the item as if tapped, which opens the module's setup or auth dialog under the
        // tag "biometrics".
        shadowOf(activity).clickMenuItem(menuItem)
        idle()
    }

    private fun touch(activity: ExampleActivity) {
        // Succeeds with the CryptoObject the module gave the prompt, so the module's own cipher
        // runs.
        BiometricTestAccess.succeedWithGivenCrypto(activity)
        idle()
    }

    private fun fail(activity: ExampleActivity, errorCode: Int) {
        // The message is "error" and the code, which the snackbar test matches.
        BiometricTestAccess.fail(activity, errorCode, "error $errorCode")
        idle()
    }

    private fun content(activity: ExampleActivity) = activity.supportFragmentManager.findFragmentById(android.R.id.content)

    /**
     * Walks the view tree depth first and returns the first snackbar's text, or null when none
     * shows.
     */
    private fun snackbarText(view: View): CharSequence? = when (view) {
        is Snackbar.SnackbarLayout -> view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { snackbarText(view.getChildAt(it)) }
        else -> null
    }

    /** alice, logged in, sets up biometrics from the example's menu. */
    private fun setUpAlice(): ExampleActivity {
        // Set-up needs a logged-in user with a plain token to encrypt.
        app.currentUser = User("alice", "token")
        return start().also {
            open(it, R.string.auth_bio_setup_title)
            touch(it)
        }
    }

    @Test
    fun setUpEncryptsAndSavesTheUserWithoutItsSecret() {
        app.currentUser = User("alice", "token")
        val activity = start()
        // Kept to check later that a new list fragment replaced it.
        val list = content(activity)
        open(activity, R.string.auth_bio_setup_title)
        touch(activity)

        // The in-memory user and its saved copy both name the module, and the copy has no token
        // because the field is transient.
        assertEquals("biometrics_auth_module", app.currentUser.authModule)
        val saved = User.load("alice")!!
        assertEquals("biometrics_auth_module", saved.authModule)
        assertNull(saved.sessionToken)
        assertNull(activity.supportFragmentManager.findFragmentByTag("biometrics"))
        assertNotSame("onAuthSuccess shows the list again", list, content(activity))
    }

    @Test
    fun reAuthenticatingOpensTheSavedUsersSecret() {
        setUpAlice()
        // A loaded user has no token, so the token asserted below has to come from decrypting.
        app.currentUser = User.load("alice")
        val activity = start()
        open(activity, R.string.auth_bio_auth_title)
        touch(activity)

        assertEquals("token", app.currentUser.sessionToken)
        assertNull(activity.supportFragmentManager.findFragmentByTag("biometrics"))
    }

    @Test
    fun loggingInPromptsAtOnceAndMakesTheSavedUserCurrent() {
        setUpAlice()
        app.currentUser = null
        // With nobody logged in, the "user" extra brings up alice's login screen, which prompts
        // without a menu tap.
        val activity = start(Intent().putExtra("user", "alice"))
        val login = content(activity) as BiometricsLoginFragment
        assertEquals("alice", login.requireView().findViewById<TextView>(R.id.message).text.toString())
        touch(activity)

        assertEquals("alice", app.currentUser.userName)
        assertEquals("token", app.currentUser.sessionToken)
        // onAuthSuccess swapped the login screen for the list.
        assertTrue(content(activity) is MessageListFragment)
    }

    @Test
    fun setUpPromptErrorsDismissWithASnackbarButNotForACancel() {
        app.currentUser = User("alice", "token")
        val activity = start()
        open(activity, R.string.auth_bio_setup_title)
        // A cancel closes the dialog without a snackbar, while the lockout below shows its message
        // in one.
        fail(activity, BiometricPrompt.ERROR_USER_CANCELED)
        assertNull(activity.supportFragmentManager.findFragmentByTag("biometrics"))
        assertNull(snackbarText(activity.window.decorView))

        open(activity, R.string.auth_bio_setup_title)
        fail(activity, BiometricPrompt.ERROR_LOCKOUT)
        assertNull(activity.supportFragmentManager.findFragmentByTag("biometrics"))
        assertEquals("error ${BiometricPrompt.ERROR_LOCKOUT}", snackbarText(activity.window.decorView).toString())
    }

    @Test
    fun setUpThatCannotEncryptResetsTheModuleAndShowsTheErrorDialog() {
        setUpAlice()
        // Loaded again, alice has no token, so encrypting it fails.
        app.currentUser = User.load("alice")
        val activity = start()
        open(activity, R.string.auth_bio_setup_title)
        touch(activity)

        assertNull(app.currentUser.authModule)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("Biometrics-failed"))
    }

    @Test
    fun reAuthenticatingWithoutBiometricsResetsTheModuleAndShowsTheErrorDialog() {
        val activity = setUpAlice()
        open(activity, R.string.auth_bio_auth_title)
        // An error saying no biometrics are enrolled, not a cancel.
        fail(activity, BiometricPrompt.ERROR_NO_BIOMETRICS)

        assertNull(app.currentUser.authModule)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("Biometrics-failed"))
    }

    @Test
    fun reAuthenticatingWithACorruptOrMissingStoredPasswordResetsTheModule() {
        val activity = setUpAlice()
        // Writes an unusable value straight into the preference file under alice's password entry.
        activity.getSharedPreferences("secure_preferences", 0).edit().putString("bio_module_password-alice", "AAAA").commit()
        open(activity, R.string.auth_bio_auth_title)
        touch(activity)
        assertNull(app.currentUser.authModule)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("Biometrics-failed"))

        // bob never set biometrics up, so no IV is stored for him
        app.currentUser = User("bob", "token")
        val again = start()
        open(again, R.string.auth_bio_auth_title)
        // The failure shows as soon as the dialog opens, with no touch.
        assertNotNull(again.supportFragmentManager.findFragmentByTag("Biometrics-failed"))
    }

    @Test
    fun loggingInWithAReplacedPasswordResetsSavesReportsAndCancels() {
        setUpAlice()
        val first = User.load("alice")!!
        setUpAlice()
        // first holds the ciphertext of the first set-up; after the second set-up, saving it again
        // leaves a ciphertext the current password cannot open.
        first.save()
        app.currentUser = null
        val activity = start(Intent().putExtra("user", "alice"))
        // Decryption fails with code 26, whose message the toast shows.
        touch(activity)

        assertNull(app.currentUser)
        assertNull(User.load("alice")!!.authModule)
        assertEquals("Wrong password for biometrics_auth_module", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginScreenRetriesAfterACancelAndGoesBack() {
        setUpAlice()
        app.currentUser = null
        val activity = start(Intent().putExtra("user", "alice"))
        // A cancel leaves the login screen up, and retry prompts again.
        fail(activity, BiometricPrompt.ERROR_USER_CANCELED)
        content(activity)!!.requireView().findViewById<View>(R.id.retry).performClick()
        idle()
        touch(activity)
        assertEquals("token", app.currentUser.sessionToken)

        app.currentUser = null
        val again = start(Intent().putExtra("user", "alice"))
        // Back gives up the module, so cancelModule finishes the activity.
        content(again)!!.requireView().findViewById<View>(R.id.back).performClick()
        assertTrue(again.isFinishing)
    }
}

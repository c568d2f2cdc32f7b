/*
 * Acts as the AuthLoginListener: a successful login swaps in the message list, an error shows as a
 * toast, and giving up the module closes the activity. Every screen goes into
 * android.R.id.content, replacing whatever fragment is there. Menu item ids are the string
 * resources of their titles, so onOptionsItemSelected tells the two biometrics actions apart by id
 * alone.
 */
package com.fendevo.android.core.example

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.codingdutchmen.incrowd.android.framework.app.LibraryApp
import com.fendevo.android.core.R
import com.fendevo.android.core.app.IncrowdException
import com.fendevo.android.core.auth.AuthLoginListener
import com.fendevo.android.core.auth.User
import com.fendevo.android.core.model.MenuEntry
import com.fendevo.android.core.ui.fragment.item.ItemListFragment
import com.fendevo.android.core.ui.fragment.item.MessageListFragment

/**
 * The host app's part: shows the message list for the intent's "layout" extra, or the login screen of
 * the saved user that the "user" extra names while nobody is logged in; its menu sets up biometrics
 * and re-authenticates the current user.
 */
class ExampleActivity : AppCompatActivity(), AuthLoginListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment already shown, so no new one is
        // put in place.
        if (savedInstanceState != null) return
        val app = LibraryApp.getCurrent()
        // No extra, or no saved user of that name, gives null and so the message list.
        val user = intent.getStringExtra("user")?.let { User.load(it) }
        // The saved user's module key picks its module; a key the factory does not know also gives
        // null.
        val module = user?.authModule?.let { app.authFactory.getModule(it) }
        // The login screen appears only while nobody is logged in; a logged-in app goes straight
        // to the list.
        if (module != null && app.currentUser == null) {
            // The user goes to the login fragment as a Serializable argument, so without its
            // transient session token.
            show(module.createLoginFragment().apply { arguments = bundleOf("EXTRA_USER" to user) })
        } else {
            showMessages()
        }
    }

    private fun showMessages() {
        // A missing "layout" extra is kept as a null value in the entry's map.
        val menu = MenuEntry(hashMapOf("layout" to intent.getStringExtra("layout")))
        show(MessageListFragment().apply { arguments = bundleOf(ItemListFragment.EXTRA_MENU to menu) })
    }

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The title's string resource doubles as the item id.
        menu.add(0, R.string.auth_bio_setup_title, 0, R.string.auth_bio_setup_title)
        menu.add(0, R.string.auth_bio_auth_title, 0, R.string.auth_bio_auth_title)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // the biometrics dialogs work on the current user
        menu.setGroupVisible(0, LibraryApp.getCurrent().currentUser != null)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The !! assumes the factory holds a module under this key.
        val module = LibraryApp.getCurrent().authFactory.getModule("biometrics_auth_module")!!
        // Any item other than setup, which in this menu means the auth item, opens the auth
        // dialog.
        val dialog = if (item.itemId == R.string.auth_bio_setup_title) module.createSetupDialog() else module.createAuthDialog()
        dialog.show(supportFragmentManager, "biometrics")
        return true
    }

    /**
     * Replaces the login fragment with the message list.
     */
    override fun onAuthSuccess(user: User) = showMessages()

    override fun onError(exception: IncrowdException) {
        Toast.makeText(this, exception.message, Toast.LENGTH_LONG).show()
    }

    /**
     * Giving up the module ends the activity.
     */
    override fun cancelModule() = finish()
}

/*
 * Reports each login attempt to the screen registered by start; after stop the results are
 * dropped, because every call goes through the nullable screen. login does no I/O: a user whose
 * session token is still null fails with code -4003, and any other user becomes the app's current
 * user.
 */
package com.fendevo.android.core.auth

import android.content.Context

import com.codingdutchmen.incrowd.android.framework.app.LibraryApp
import com.fendevo.android.core.app.IncrowdException

/**
 * Logs an unlocked user in for the login screen between start and stop.
 */
class AuthLoginHandler {
    private var screen: AuthLoginScreen? = null

    var isBusy = false
        private set

    fun start(context: Context?, screen: AuthLoginScreen) {
        this.screen = screen
    }

    fun stop(context: Context?) {
        screen = null
    }

    fun login(user: User) {
        isBusy = true
        screen?.setIsBusy(true)
        // A null token means decryptAsync has not yet filled in the secret, as for a user just
        // loaded.
        if (user.sessionToken == null) {
            isBusy = false
            screen?.setIsBusy(false)
            screen?.onError(IncrowdException(-4003, "The user's secret is still locked"))
        } else {
            // The app-wide current user is set before the screen hears of success.
            LibraryApp.getCurrent().currentUser = user
            isBusy = false
            screen?.onSuccess(user)
        }
    }

    interface AuthLoginScreen {
        fun onSuccess(user: User)

        fun onError(exception: IncrowdException)

        fun setIsBusy(isBusy: Boolean)
    }
}

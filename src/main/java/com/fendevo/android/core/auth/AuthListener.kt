/*
 * Receives an auth flow's result: the authenticated user, or an IncrowdException.
 */
package com.fendevo.android.core.auth

import com.fendevo.android.core.app.IncrowdException

interface AuthListener {
    fun onAuthSuccess(user: User)

    fun onError(exception: IncrowdException)
}

/*
 * An AuthListener that is also told when the auth module is given up.
 */
package com.fendevo.android.core.auth

interface AuthLoginListener : AuthListener {
    fun cancelModule()
}

package com.fendevo.android.core.auth

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

/**
 * A way for a user to authenticate, served by the auth factory under its key.
 */
interface AuthModule {
    fun getKey(): String

    fun isAvailable(): Boolean

    @StringRes
    fun getName(): Int

    @StringRes
    fun getDescription(): Int

    @DrawableRes
    fun getIcon(): Int

    fun createLoginFragment(): Fragment

    fun createAuthDialog(): DialogFragment

    fun createSetupDialog(): DialogFragment
}

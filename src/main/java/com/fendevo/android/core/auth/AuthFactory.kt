package com.fendevo.android.core.auth

import android.app.Application

import com.fendevo.android.core.auth.biometrics.BiometricsAuthModule

/**
 * Creates the app's auth modules and serves them by key.
 */
class AuthFactory(context: Application) {
    private val modules = listOf<AuthModule>(BiometricsAuthModule(context)).associateBy { it.getKey() }

    fun getModule(key: String): AuthModule? = modules[key]
}

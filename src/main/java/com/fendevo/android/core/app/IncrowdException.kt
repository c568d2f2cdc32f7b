package com.fendevo.android.core.app

/**
 * An error with a numeric code that the auth and data layers report to their callers.
 */
class IncrowdException(val code: Int, message: String?, cause: Throwable? = null) : Exception(message, cause) {
    constructor(code: Int, cause: Throwable) : this(code, cause.message, cause)
}

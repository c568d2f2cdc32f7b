package com.fendevo.android.core.dataproviders

import com.fendevo.android.core.app.IncrowdException

/**
 * Receives the result of an asynchronous call.
 */
abstract class Callback<T> {
    abstract fun onSuccess(data: T?)

    abstract fun onError(exception: IncrowdException)
}

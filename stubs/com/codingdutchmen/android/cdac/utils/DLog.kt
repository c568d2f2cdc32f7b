// Stand-in for the cdac library's DLog (not served by any registry): writes to Android's log.
package com.codingdutchmen.android.cdac.utils

import android.util.Log

object DLog {
    fun i(tag: String, message: String, throwable: Throwable? = null) {
        Log.i(tag, message, throwable)
    }
}

package com.galnodor.core

import android.util.Log

/**
 * App analytics: events and recorded exceptions are written to the log.
 */
object Analytics {

    private const val TAG = "Analytics"

    fun logEvent(name: String) {
        Log.i(TAG, "event: $name")
    }

    fun recordException(throwable: Throwable) {
        Log.w(TAG, "exception recorded", throwable)
    }
}

/*
 * Defines the SDK's log interface, which takes messages as lambdas, and an Android implementation
 * that logs under one tag.
 */
package com.welredor.android.logging

import android.util.Log

/**
 * The SDK's logger; messages are built only when they are logged.
 */
interface Logger {
    fun v(throwable: Throwable? = null, message: () -> String)
    fun i(throwable: Throwable? = null, message: () -> String)
    fun e(throwable: Throwable? = null, message: () -> String)
}

/**
 * Passes each message and its optional throwable to android.util.Log at the matching level, always
 * with the Welredor tag.
 */
internal class AndroidLogger : Logger {
    override fun v(throwable: Throwable?, message: () -> String) {
        Log.v(TAG, message(), throwable)
    }

    override fun i(throwable: Throwable?, message: () -> String) {
        Log.i(TAG, message(), throwable)
    }

    override fun e(throwable: Throwable?, message: () -> String) {
        Log.e(TAG, message(), throwable)
    }

    private companion object {
        const val TAG = "Welredor"
    }
}

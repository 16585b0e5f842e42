/*
 * Lets any part of the SDK pass on an error message together with an optional cause.
 */
package com.welredor.android.errorreporting

internal interface ErrorReporter {
    fun report(message: String, throwable: Throwable?)
}

package com.welredor.android

import java.io.Closeable

/**
 * Measures a page view's active time: it runs from the page view on, stops on [pause] and runs
 * again on [resume]. close() sends the engagement with the total active time and ends the view.
 */
interface PageTracker : Closeable {
    fun resume()
    fun pause()
}

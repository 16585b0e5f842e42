/*
 * Formats the current moment as a UTC timestamp with millisecond precision and a literal Z suffix.
 */
package com.welredor.android.appnexus

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object CurrentTimeAdapter {

    // SimpleDateFormat is not thread safe, so each thread gets its own instance
    private val formatterHolder = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue(): SimpleDateFormat = createFormatter()
    }

    private fun createFormatter() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * initialValue normally fills each thread's slot, so the fallback only runs if the slot holds
     * null; it then stores the new formatter for later calls on that thread.
     */
    private val formatter
        get() = formatterHolder.get() ?: createFormatter().also { formatterHolder.set(it) }

    fun currentTimeAsString(): String = formatter.format(Date())
}

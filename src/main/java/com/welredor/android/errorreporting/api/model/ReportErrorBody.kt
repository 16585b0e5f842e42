/*
 * Holds the body of one error report sent to the server; every field may be null.
 */
package com.welredor.android.errorreporting.api.model

internal data class ReportErrorBody(
    val userId: String?,
    val domain: String?,
    val url: String?,
    val referrer: String?,
    val errorMessage: String?,
    val stacktrace: String?,
    val additionalDetails: String?,
    val userAgent: String?
)

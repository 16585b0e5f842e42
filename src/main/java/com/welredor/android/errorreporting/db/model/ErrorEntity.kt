/*
 * Holds one stored error row: its row id, when it happened, whether it has been reported, and the
 * report's optional details.
 */
package com.welredor.android.errorreporting.db.model

import java.util.Date

internal data class ErrorEntity(
    val id: Long,
    val time: Date,
    val reported: Boolean,
    val userId: String?,
    val domain: String?,
    val url: String?,
    val referrer: String?,
    val errorMessage: String?,
    val stackTrace: String?,
    val additionalDetails: String?,
    val userAgent: String?
)

package com.welredor.android.config.api.model

/**
 * Limits the server sets for the SDK; the defaults hold until its first answer.
 */
internal data class SdkConfiguration(
    val eventsCacheSizeLimit: Int = 1000,
    val errorQuotaLimit: Int = 5,
    val errorQuotaPeriodInSeconds: Int = 3600
)

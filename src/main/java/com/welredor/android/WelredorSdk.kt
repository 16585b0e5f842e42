package com.welredor.android

import com.welredor.android.logging.Logger
import com.welredor.android.metrics.ApiFunction

/**
 * What the ad targeting helpers read from the SDK.
 */
interface WelredorSdk {
    /** Segment ids (decimal numbers as strings) per ad platform key, e.g. "dfp"; empty until known. */
    val currentReactions: Map<String, List<String>>

    fun currentUserId(): String

    fun workspaceId(): String

    /** The page view open now, or null. */
    fun viewId(): String?

    fun sessionId(): String?

    fun logger(): Logger

    /** Runs [block] and records its time under [apiFunction]; an exception is reported and thrown on. */
    fun <T> trackApiCall(apiFunction: ApiFunction, block: () -> T): T
}

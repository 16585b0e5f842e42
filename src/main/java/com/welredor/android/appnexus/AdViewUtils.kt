/*
 * Applies the same Welredor targeting to AppNexus ad views and native ad requests. Segments come
 * from the current reactions under the appnexus_adserver key and are normalised to integer
 * strings. Each one is added as its own keyword, followed by the current UTC time and user id.
 * Unlike the Ad Manager path, no workspace, view or session id is sent.
 */
@file:JvmName("AdViewUtils")

package com.welredor.android.appnexus

import com.appnexus.opensdk.AdView
import com.appnexus.opensdk.NativeAdRequest
import com.welredor.android.WelredorSdk
import com.welredor.android.logging.Logger
import com.welredor.android.metrics.ApiFunction

private const val REACTIONS_KEY = "appnexus_adserver"
private const val WELREDOR_TARGETING_KEY = "welredor"
private const val WELREDOR_TIME_KEY = "ptime"
private const val WELREDOR_USER_ID_KEY = "puid"

public fun getReactionSegments(welredor: WelredorSdk): List<String> =
    welredor.trackApiCall(ApiFunction.ADD_REACTION_SEGMENTS) {
        // As in the Ad Manager path, a missing key gives no segments, and each value goes through
        // toInt, so leading zeros are dropped.
        val appNexusSegments = welredor.currentReactions[REACTIONS_KEY] ?: emptyList()
        appNexusSegments
            .map { segment -> segment.toInt().toString() }
    }

public fun AdView.addWelredorTargeting(welredor: WelredorSdk) {
    val reactionSegments = getReactionSegments(welredor)

    logAppendedSegments(welredor.logger(), reactionSegments)

    // Each segment is added as a separate keyword under the same "welredor" key rather than as
    // one joined value.
    reactionSegments.forEach {
        addCustomKeywords(WELREDOR_TARGETING_KEY, it)
    }

    addCustomKeywords(WELREDOR_TIME_KEY, CurrentTimeAdapter.currentTimeAsString())
    addCustomKeywords(WELREDOR_USER_ID_KEY, welredor.currentUserId())
}

public fun NativeAdRequest.addWelredorTargeting(welredor: WelredorSdk) {
    val reactionSegments = getReactionSegments(welredor)

    // The native path adds the same keywords as the AdView path but writes no log line.
    reactionSegments.forEach {
        addCustomKeywords(WELREDOR_TARGETING_KEY, it)
    }

    addCustomKeywords(WELREDOR_TIME_KEY, CurrentTimeAdapter.currentTimeAsString())
    addCustomKeywords(WELREDOR_USER_ID_KEY, welredor.currentUserId())
}

private fun logAppendedSegments(logger: Logger, segments: List<String>) = logger.i {
    val joinedSegments = segments.joinToString()
    val segmentsText = if (joinedSegments.isEmpty()) {
        "Segment list is empty"
    } else {
        joinedSegments
    }
    "Welredor segments appended to AppNexus request: $segmentsText"
}

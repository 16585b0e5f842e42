/*
 * Attaches Welredor audience data to a Google Ad Manager request builder as custom targeting.
 * Segments are read from the SDK's current reactions under the dfp key, normalised and logged,
 * then written with the current UTC time, user id and workspace id. View and session ids follow
 * only when present. buildWithWelredorTargeting runs the same steps and then builds the request.
 */
@file:JvmName("AdManagerAdRequestUtils")

package com.welredor.android.ads

import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.welredor.android.WelredorSdk
import com.welredor.android.appnexus.CurrentTimeAdapter
import com.welredor.android.logging.Logger
import com.welredor.android.metrics.ApiFunction

private const val REACTIONS_KEY = "dfp"
private const val WELREDOR_TARGETING_KEY = "welredor"
private const val WELREDOR_TIME_KEY = "ptime"
private const val WELREDOR_USER_ID_KEY = "puid"
private const val WELREDOR_WORKSPACE_ID = "prmtvwid"
private const val WELREDOR_VIEW_ID = "prmtvvid"
private const val WELREDOR_SESSION_ID = "prmtvsid"

public fun getReactionSegments(welredor: WelredorSdk): List<String> =
    welredor.trackApiCall(ApiFunction.ADD_REACTION_SEGMENTS) {
        // A missing dfp entry yields an empty list. Each segment is parsed with toInt, so "007"
        // becomes "7", and a value that is not a plain decimal integer throws
        // NumberFormatException inside trackApiCall.
        val dfpSegments = welredor.currentReactions[REACTIONS_KEY] ?: emptyList()
        dfpSegments
            .map { segment -> segment.toInt().toString() }
    }

public fun AdManagerAdRequest.Builder.addWelredorTargeting(
    welredor: WelredorSdk
): AdManagerAdRequest.Builder {
    val reactionSegments = getReactionSegments(welredor)

    logAppendedSegments(welredor.logger(), reactionSegments)

    return addCustomTargeting(WELREDOR_TARGETING_KEY, reactionSegments)
        .addCustomTargeting(WELREDOR_TIME_KEY, CurrentTimeAdapter.currentTimeAsString())
        .addCustomTargeting(WELREDOR_USER_ID_KEY, welredor.currentUserId())
        .addCustomTargeting(WELREDOR_WORKSPACE_ID, welredor.workspaceId())
        .apply {
            // A null view or session id leaves its key out instead of sending an empty value.
            welredor.viewId()?.let { addCustomTargeting(WELREDOR_VIEW_ID, it) }

            welredor.sessionId()?.let {
                addCustomTargeting(WELREDOR_SESSION_ID, it)
            }
        }
}

public fun AdManagerAdRequest.Builder.buildWithWelredorTargeting(
    welredor: WelredorSdk
): AdManagerAdRequest = addWelredorTargeting(welredor).build()

private fun logAppendedSegments(logger: Logger, segments: List<String>) = logger.i {
    val joinedSegments = segments.joinToString()
    // joinToString separates with ", ", so ["3", "7"] logs "3, 7". An empty list joins to nothing,
    // so the placeholder text is logged instead.
    val segmentsText = if (joinedSegments.isEmpty()) {
        "Segment list is empty"
    } else {
        joinedSegments
    }
    "Welredor segments appended to Google Ad request: $segmentsText"
}

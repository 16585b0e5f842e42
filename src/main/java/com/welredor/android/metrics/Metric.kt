/*
 * Names the SDK's metrics and builds each one with its value; apiCallTime appends the enum
 * constant's name, giving for example apiCallTimeMs.ADD_REACTION_SEGMENTS.
 */
package com.welredor.android.metrics

internal data class Metric(val name: String, val value: Any) {
    companion object {
        fun engineInitialisationTime(ms: Long) = Metric("engineInitialisationTimeMs", ms)
        fun scriptUpdateTime(ms: Long) = Metric("scriptUpdateTimeMs", ms)
        fun initialisation(online: Boolean) = Metric("initialisation", if (online) "online" else "offline")
        fun queryStateSizeTotalInBytes(bytes: Int) = Metric("queryStateSizeTotalInBytes", bytes)
        fun apiCallTime(apiFunction: ApiFunction, ms: Long) = Metric("apiCallTimeMs.$apiFunction", ms)
    }
}

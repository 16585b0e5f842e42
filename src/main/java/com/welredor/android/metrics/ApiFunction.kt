package com.welredor.android.metrics

/**
 * The public SDK calls whose use and time are tracked.
 */
enum class ApiFunction {
    ADD_REACTION_SEGMENTS
}

package com.welredor.android.engine.model

/**
 * The state of one of the script's queries: whether the user matches it, the reactions (segment
 * ids per ad platform) that a match gives, and the script's own data for the query.
 */
internal sealed interface QueryState {
    val result: Boolean
    val reactions: Map<String, List<String>>

    data class EventSyncQueryState(
        override val result: Boolean,
        override val reactions: Map<String, List<String>> = emptyMap(),
        val state: Map<String, Any?> = emptyMap()
    ) : QueryState
}

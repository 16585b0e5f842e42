package com.welredor.android.engine.model

/**
 * One event as the server and the script see it; time is in epoch milliseconds.
 */
internal data class Event(
    val id: String,
    val userId: String,
    val sessionId: String?,
    val viewId: String?,
    val name: String,
    val time: Long,
    val properties: Map<String, Any?>
)

package com.welredor.android.event.db.model

import com.welredor.android.engine.model.Event

/**
 * A stored event; processed once the engine has it, published once the server has it.
 */
internal data class EventEntity(
    val id: String,
    val userId: String,
    val sessionId: String?,
    val viewId: String?,
    val name: String,
    val time: Long,
    val properties: Map<String, Any?>,
    val processed: Boolean,
    val published: Boolean
)

internal fun EventEntity.mapToEvent() = Event(id, userId, sessionId, viewId, name, time, properties)

internal fun Event.mapToEntity(processed: Boolean, published: Boolean) =
    EventEntity(id, userId, sessionId, viewId, name, time, properties, processed, published)

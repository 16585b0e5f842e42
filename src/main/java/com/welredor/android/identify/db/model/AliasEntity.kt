package com.welredor.android.identify.db.model

/**
 * An alias of the user [welredorId] with its properties; stale until the server has them.
 */
internal data class AliasEntity(
    val welredorId: String,
    val tag: String,
    val identity: String,
    val properties: Map<String, Any?>?,
    val stale: Boolean
)

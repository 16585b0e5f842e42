package com.welredor.android.identify.api.model

import com.welredor.android.identify.db.model.AliasInfo

internal data class IdentifyBody(val userId: String, val aliases: List<AliasInfo>)

/** [id] is the user the server knows the aliases by. */
internal data class IdentifyResponse(val id: String)

internal data class SetPropertiesBody(val properties: Map<String, Any?>?)

internal data class SetPropertiesResponse(val id: String, val properties: Map<String, Any?>)

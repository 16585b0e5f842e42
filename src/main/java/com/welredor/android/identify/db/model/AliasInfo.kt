/*
 * One alias as sent to identify: a provider tag with its identity value.
 */
package com.welredor.android.identify.db.model

internal data class AliasInfo(val tag: String, val identity: String)

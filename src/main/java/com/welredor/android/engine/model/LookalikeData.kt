package com.welredor.android.engine.model

/**
 * Lookalike model scores by model id, given to the script.
 */
internal data class LookalikeData(val models: Map<String, Double> = emptyMap())

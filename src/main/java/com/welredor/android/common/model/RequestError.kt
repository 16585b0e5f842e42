package com.welredor.android.common.model

/**
 * The body of a server's error answer.
 */
internal data class RequestError(val code: Int?, val message: String?)

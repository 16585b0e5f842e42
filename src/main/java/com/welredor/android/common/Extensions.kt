/*
 * Small helpers for the SDK's Rx chains and network calls: logging side effects on Flowable and
 * Single that leave the stream unchanged, a 4xx status check, and the conversion of Retrofit HTTP
 * failures into WelredorException.
 */
package com.welredor.android.common

import com.squareup.moshi.JsonAdapter
import com.welredor.android.common.model.RequestError
import com.welredor.android.logging.Logger
import io.reactivex.Flowable
import io.reactivex.Single
import retrofit2.HttpException

internal fun <T> Flowable<T>.log(logger: Logger, message: String): Flowable<T> =
    doOnNext { logger.v { message } }

internal fun <T> Single<T>.printDeveloperMessageOnError(logger: Logger, message: String): Single<T> =
    doOnError { logger.e(it) { "Error while $message" } }

internal fun <T> Single<T>.printDeveloperMessageOnSuccess(logger: Logger, message: (T) -> String): Single<T> =
    doOnSuccess { logger.i { message(it) } }

/**
 * Example: 404 is a client error, while 500 and 399 are not.
 */
internal fun Int.isClientError(): Boolean = this in 400..499

/**
 * A server's error answer becomes a [WelredorException] with the message from its body; any
 * other throwable, an IOException among them, is returned as it is.
 */
internal fun Throwable.mapToWelredorException(errorAdapter: JsonAdapter<RequestError>): Throwable =
    if (this is HttpException) {
        // A body that is missing, unreadable or not valid JSON gives null, and the message then
        // falls back to the HTTP status message.
        val error = runCatching { response()?.errorBody()?.string()?.let(errorAdapter::fromJson) }.getOrNull()
        WelredorException("HTTP ${code()}: ${error?.message ?: message()}", this)
    } else {
        this
    }

internal class WelredorException(message: String, cause: Throwable) : RuntimeException(message, cause)

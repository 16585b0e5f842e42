package com.welredor.android.network

import io.reactivex.Flowable
import io.reactivex.SingleTransformer
import io.reactivex.rxkotlin.zipWith
import java.io.IOException
import java.util.concurrent.TimeUnit

internal class NetworkErrorHandler(private val networkConnectivityProvider: NetworkConnectivityProvider) {

    /**
     * Retries after a network failure (IOException) once connected again, waiting a second longer
     * each time, at most MAX_RETRIES times. Other errors pass straight through.
     */
    fun <T> retryWhenConnected(): SingleTransformer<T, T> = SingleTransformer { single ->
        single.retryWhen { errors ->
            errors.zipWith(Flowable.range(1, Int.MAX_VALUE)).flatMap { (error, attempt) ->
                if (error !is IOException || attempt > MAX_RETRIES) {
                    Flowable.error(error)
                } else {
                    networkConnectivityProvider.observable
                        .filter { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
                        .firstElement()
                        .toFlowable()
                        .delay(attempt.toLong(), TimeUnit.SECONDS)
                }
            }
        }
    }

    private companion object {
        const val MAX_RETRIES = 3
    }
}

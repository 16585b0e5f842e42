package com.welredor.android.errorreporting

import android.database.sqlite.SQLiteBlobTooBigException
import com.welredor.android.common.isClientError
import com.welredor.android.common.log
import com.welredor.android.errorreporting.api.ErrorApi
import com.welredor.android.errorreporting.api.model.ReportErrorBody
import com.welredor.android.errorreporting.db.ErrorDao
import com.welredor.android.errorreporting.db.model.ErrorEntity
import com.welredor.android.logging.Logger
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import retrofit2.HttpException

/**
 * This class handles the publishing of reported errors over the network.
 */
internal class ErrorPublisher(
    private val api: ErrorApi,
    private val dao: ErrorDao,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger
) {
    /**
     * Maps connectivity to a boolean and drops repeats, so publishing restarts only on a change
     * between connected and not. switchMap cancels any publishing in progress when the connection
     * drops and parks on never() while offline.
     */
    internal fun publish(): Completable =
        networkConnectivityProvider.observable
            .map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
            .distinctUntilChanged()
            .switchMapCompletable { connected ->
                if (connected) doPublishErrors() else Completable.never()
            }

    /**
     * Re-emits the unpublished list on each change; empty lists are filtered out, so nothing is
     * sent when there is nothing left.
     */
    private fun doPublishErrors(): Completable =
        dao.unpublishedErrors()
            .doOnError {
                // If the stored errors are too large to read, delete all the errors
                if (it is SQLiteBlobTooBigException) {
                    // Stored rows too large to read would fail every read, so they are all cleared
                    // and the publish loop can carry on.
                    dao.deleteAllErrors()
                }
            }
            .onErrorResumeNext { it: Throwable ->
                // Don't propagate errors from too large reads. This would cause this publish loop to end.
                if (it is SQLiteBlobTooBigException) {
                    Flowable.empty<List<ErrorEntity>>()
                } else {
                    Flowable.error(it)
                }
            }
            .filter { it.isNotEmpty() }
            .log(logger, "Attempting to publish errors")
            .flatMapCompletable { errors ->
                Observable.fromIterable(errors).flatMapCompletable(::publishError)
            }

    /**
     * Marks the entry reported on success or on a 4xx response. Any other failure is swallowed by
     * onErrorComplete, leaving the entry unpublished for a later attempt, and one failed entry
     * does not stop the rest.
     */
    private fun publishError(error: ErrorEntity): Completable =
        api.reportError(error.toReportErrorBody())
            .toSingleDefault(true)
            .compose(networkErrorHandler.retryWhenConnected())
            .ignoreElement()
            .doOnError { e ->
                if (e is HttpException && e.code().isClientError()) {
                    // Drop the error if we received a client error (4xx).
                    // It's likely permanently unprocessable if it is acting as a client error.
                    dao.setReported(error.id)
                }
            }
            .doOnComplete {
                dao.setReported(error.id)
            }
            .onErrorComplete()

    private fun ErrorEntity.toReportErrorBody() = ReportErrorBody(
        userId = userId,
        domain = domain,
        url = url,
        referrer = referrer,
        errorMessage = errorMessage,
        stacktrace = stackTrace,
        additionalDetails = additionalDetails,
        userAgent = userAgent
    )
}

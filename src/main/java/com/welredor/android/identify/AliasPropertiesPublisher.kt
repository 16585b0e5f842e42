/*
 * Sends the properties of aliases marked stale in the local store to the identify API, and saves
 * each alias as not stale once its request succeeds. publish() reads the DAO's stale-alias stream,
 * drops empty lists, splits each list into single aliases and passes them through
 * processAliasTransformer. That transformer turns each result into an Either, so a failed request
 * does not end the stream.
 */
package com.welredor.android.identify

import arrow.core.Either
import com.welredor.android.common.log
import com.welredor.android.common.mapToWelredorException
import com.welredor.android.common.model.RequestError
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.identify.api.model.SetPropertiesBody
import com.welredor.android.identify.api.model.SetPropertiesResponse
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identify.db.model.AliasEntity
import com.welredor.android.logging.Logger
import com.squareup.moshi.JsonAdapter
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import java.io.IOException

internal class AliasPropertiesPublisher(
    private val api: IdentifyApi,
    private val errorAdapter: JsonAdapter<RequestError>,
    private val dao: AliasDao,
    private val errorReporter: ErrorReporter,
    private val logger: Logger
) {
    /**
     * Each alias gets its own setProperties request, and flatMap merges the results, so their
     * order need not match the input order.
     */
    private val processAliasTransformer =
        FlowableTransformer<AliasEntity, Either<Throwable, SetPropertiesResponse>> { flowable ->
            flowable.flatMap { alias ->
                api
                    .setProperties(alias.welredorId, SetPropertiesBody(alias.properties))
                    .map<Either<Throwable, SetPropertiesResponse>> { response ->
                        Either.right(response)
                    }
                    .onErrorReturn {
                        // Turning the error into a Left lets the other aliases keep publishing
                        // after this one fails.
                        Either.left(it.mapToWelredorException(errorAdapter))
                    }
                    .doOnSuccess {
                        when (it) {
                            is Either.Right -> {
                                // Published successfully, so the alias is no longer stale
                                dao.insertAliases(alias = alias.copy(stale = false))
                                logger.v { "Alias properties published: ${it.b}" }
                            }
                            is Either.Left -> {
                                val t = it.a
                                // IOExceptions are not reported; in every failure case the alias
                                // is not rewritten and stays stale in the database.
                                if (t !is IOException) {
                                    errorReporter.report("Unable to publish alias properties: $alias", t)
                                }
                            }
                        }
                    }
                    .toFlowable()
            }
        }

    internal fun publish(): Completable {
        // The result emits no values and finishes only when the DAO stream completes or errors.
        return dao
            .stalePropertyAliases()
            .filter { it.isNotEmpty() }
            .log(logger, "Attempting to publish alias properties")
            .flatMap {
                Flowable.fromIterable(it)
                    .compose(processAliasTransformer)
            }
            .ignoreElements()
    }
}

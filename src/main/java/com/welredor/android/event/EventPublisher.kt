package com.welredor.android.event

import com.welredor.android.common.isClientError
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.event.db.model.mapToEvent
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable
import retrofit2.HttpException

/**
 * Sends the events tracked on the device. They are marked published on success or on a 4xx
 * answer (which would never succeed); after other failures they wait for the next change.
 */
internal class EventPublisher(
    private val api: EventApi,
    private val eventDao: EventDao,
    private val networkErrorHandler: NetworkErrorHandler
) {
    fun publish(): Completable =
        eventDao.unpublishedEvents()
            .filter { it.isNotEmpty() }
            .concatMapCompletable { events ->
                val ids = events.map { it.id }
                api.postEvents(events.map(EventEntity::mapToEvent))
                    .toSingleDefault(true)
                    .compose(networkErrorHandler.retryWhenConnected())
                    .ignoreElement()
                    .doOnError { if (it is HttpException && it.code().isClientError()) eventDao.setPublished(ids) }
                    .doOnComplete { eventDao.setPublished(ids) }
                    .onErrorComplete()
            }
}

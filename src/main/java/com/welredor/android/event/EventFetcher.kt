package com.welredor.android.event

import com.welredor.android.engine.EngineScheduler
import com.welredor.android.engine.EventSyncEngineStateTracker
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.event.db.model.mapToEntity
import com.welredor.android.event.db.model.mapToEvent
import com.welredor.android.engine.model.Event
import com.welredor.android.identify.UserIdProvider
import io.reactivex.Completable
import io.reactivex.Single
import java.io.IOException

/**
 * Fetches a user's events from the server. Offline, there are no new events.
 */
internal class EventFetcher(
    private val api: EventApi,
    private val eventDao: EventDao,
    private val latestEventTimeRepository: LatestEventTimeRepository,
    private val userIdProvider: UserIdProvider,
    private val eventsCacheSizeLimit: () -> Int
) {
    /**
     * [cached]: events the stored query states already hold; [unprocessed]: events the engine has
     * still to process; [persistCachedEvents]: whether [cached] must be stored (it never came from
     * the server here, so it is always false).
     */
    data class UserEvents(
        val cached: List<EventEntity>,
        val unprocessed: List<EventEntity>,
        val persistCachedEvents: Boolean,
        val latestFetchedEventTime: Long?
    )

    private fun fetch(userId: String, since: Long?, ignoreImported: Boolean): Single<List<Event>> =
        api.events(userId, since, ignoreImported)
            .onErrorResumeNext { error: Throwable ->
                if (error is IOException) Single.just(emptyList()) else Single.error(error)
            }

    /** Everything the server has for the user; it is all still to be processed. */
    fun fetchEventsForNewUser(userId: String, ignoreImported: Boolean): Single<UserEvents> =
        fetch(userId, null, ignoreImported).map { events ->
            UserEvents(emptyList(), events.map { it.mapToEntity(processed = true, published = true) }, false, events.maxOfOrNull { it.time })
        }

    /** The stored processed events, and the server's newer ones that are not among them. */
    fun fetchEventsForExistingUser(userId: String, ignoreImported: Boolean): Single<UserEvents> =
        eventDao.processedEventsForUser(userId).flatMap { cached ->
            val cachedIds = cached.map { it.id }.toSet()
            fetch(userId, latestEventTimeRepository.latestEventTime(userId), ignoreImported).map { events ->
                UserEvents(
                    cached,
                    events.filter { it.id !in cachedIds }.map { it.mapToEntity(processed = true, published = true) },
                    false,
                    events.maxOfOrNull { it.time }
                )
            }
        }

    /**
     * When identify changes the user id, the new user's events are fetched and processed.
     */
    fun monitor(engine: EventSyncEngineStateTracker, engineScheduler: EngineScheduler): Completable =
        userIdProvider.userIdObservable()
            .skip(1)
            .switchMapSingle { userId -> fetchEventsForExistingUser(userId, ignoreImported = false).map { userId to it } }
            .observeOn(engineScheduler.engineScheduler())
            .doOnNext { (userId, events) ->
                engine.processEvents(events.unprocessed.map(EventEntity::mapToEvent))
                eventDao.insertEvents(eventsCacheSizeLimit(), *events.unprocessed.toTypedArray())
                latestEventTimeRepository.setLatestEventTime(userId, events.latestFetchedEventTime)
            }
            .ignoreElements()
}

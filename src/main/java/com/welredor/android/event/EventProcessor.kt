/*
 * Hands the events tracked on the device to the engine and then marks them processed. It waits for
 * the first query-state emission, then follows the unprocessed-events list read with the engine
 * scheduler. For each non-empty list it processes first and flags afterwards.
 */
package com.welredor.android.event

import com.welredor.android.engine.EngineScheduler
import com.welredor.android.engine.EventSyncEngineStateTracker
import com.welredor.android.engine.EventSyncQueryStateProvider
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.event.db.model.mapToEvent
import io.reactivex.Completable

/**
 * Feeds the events tracked on the device to the engine, once it has its first query states, and
 * marks them processed.
 */
internal class EventProcessor(private val eventDao: EventDao) {

    fun process(
        engine: EventSyncEngineStateTracker,
        queryStateProvider: EventSyncQueryStateProvider,
        engineScheduler: EngineScheduler
    ): Completable =
        queryStateProvider.queryStatesObservable.firstOrError().flatMapCompletable {
            // Empty lists are dropped so the engine is never called with nothing; the stream keeps
            // running after each batch.
            eventDao.unprocessedEvents(engineScheduler.engineScheduler())
                .filter { it.isNotEmpty() }
                .doOnNext { events ->
                    engine.processEvents(events.map(EventEntity::mapToEvent))
                    // The flag is set after processing, which keeps these events out of the next
                    // unprocessed list; if processEvents throws, the flag is not set and the
                    // stream ends with that error.
                    eventDao.setProcessed(events.map { it.id })
                }
                .ignoreElements()
        }
}

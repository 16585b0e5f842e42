package com.welredor.android.engine

import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler

/** (user id, state per query id) */
internal interface QueryStateProvider {
    val queryStatesObservable: Observable<Pair<String, Map<String, QueryState>>>
}

internal interface EngineManager : QueryStateProvider {
    fun run(): Completable
}

internal interface EventSyncQueryStateProvider {
    val queryStatesObservable: Observable<Pair<String, Map<String, QueryState.EventSyncQueryState>>>
}

/** The one thread on which every engine call runs. */
internal interface EngineScheduler {
    fun engineScheduler(): Scheduler
}

internal interface EventSyncEngineStateTracker {
    /** Loads a new script and rebuilds the query states from [events]. */
    fun updateScript(
        userId: String,
        sessionId: String,
        script: String,
        events: List<Event>,
        thirdPartyData: Map<String, List<String>>,
        lookalikeData: LookalikeData,
        eventsCacheSizeLimit: Int
    )

    fun updateData(
        userId: String,
        thirdPartyData: Map<String, List<String>>,
        lookalikeData: LookalikeData,
        segments: Set<String>
    )

    fun processEvents(events: List<Event>)
}

internal interface EventSyncEngine : EventSyncQueryStateProvider, EventSyncEngineStateTracker, EngineScheduler {
    /**
     * Loads the script, restores [queryStates], puts [cachedEvents] into the script's event cache
     * and processes [unprocessedEvents].
     */
    fun updateScript(
        userId: String,
        sessionId: String,
        script: String,
        queryStates: Map<String, QueryState.EventSyncQueryState>,
        cachedEvents: List<Event>,
        unprocessedEvents: List<Event>,
        thirdPartyData: Map<String, List<String>>,
        segments: Set<String>,
        lookalikeData: LookalikeData,
        eventsCacheSizeLimit: Int
    )

    fun close()
}

/** Makes the script runtime: one evaluated script whose functions take and give JSON strings. */
internal interface EngineImplementationFactory {
    fun create(script: String): EngineImplementation
}

internal fun interface EngineImplementation {
    fun call(function: String, args: Array<Any>): String
}

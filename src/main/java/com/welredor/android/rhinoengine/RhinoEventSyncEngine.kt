/*
 * Connects EventSyncEngine to a script run through an EngineImplementationFactory. The
 * updateScript methods build a new implementation from the script and call its init, updateData
 * calls setData, and processEvents calls process, each one through call. call writes each argument
 * as one JSON string, parses the JSON the script returns into query states, and pushes them with a
 * user id into a BehaviorSubject, so a late subscriber still gets the latest pair. The user id and
 * the segments persist between calls, and processEvents reuses the user id of the last call that
 * emitted states.
 */
package com.welredor.android.rhinoengine

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.welredor.android.engine.EngineImplementation
import com.welredor.android.engine.EngineImplementationFactory
import com.welredor.android.engine.EventSyncEngine
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.logging.Logger
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.subjects.BehaviorSubject

/**
 * Runs the workspace script on the engine thread. The script defines
 * init(queryStates, cachedEvents, events, data, eventsCacheSizeLimit), process(events) and
 * setData(data); each takes JSON strings and returns the query states as JSON (state per query
 * id), which are emitted with the user id.
 */
internal class RhinoEventSyncEngine(
    moshi: Moshi,
    private val engineFactory: EngineImplementationFactory,
    private val errorReporter: ErrorReporter,
    private val logger: Logger
) : EventSyncEngine {

    private val scheduler = RhinoEngineScheduler()
    /**
     * Serializes each argument by its runtime type, so maps, lists, events and the cache limit
     * each become one JSON string.
     */
    private val json = moshi.adapter(Any::class.java)
    /**
     * Parses the script's result, a JSON object from query id to its state.
     */
    private val statesAdapter = moshi.adapter<Map<String, QueryState.EventSyncQueryState>>(
        Types.newParameterizedType(Map::class.java, String::class.java, QueryState.EventSyncQueryState::class.java)
    )
    /**
     * Keeps the last (user id, states) pair for new subscribers; close completes it.
     */
    private val states = BehaviorSubject.create<Pair<String, Map<String, QueryState.EventSyncQueryState>>>()
    /**
     * Null until a script loads and again after close; while it is null, call returns without
     * emitting.
     */
    private var implementation: EngineImplementation? = null
    /**
     * The user id of the last call that emitted states; it stays empty before the first emission.
     */
    private var userId = ""
    /**
     * data reads this on every init and setData, so the second updateScript uses whatever was
     * stored last.
     */
    private var segments = emptySet<String>()

    override val queryStatesObservable: Observable<Pair<String, Map<String, QueryState.EventSyncQueryState>>> =
        states.hide()

    override fun engineScheduler(): Scheduler = scheduler

    override fun updateScript(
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
    ) {
        // This is stored before the call because data, evaluated as an argument, reads the field.
        this.segments = segments
        // The load block runs inside call's try. If create throws, the previous implementation
        // stays, init is not called and the error is reported.
        call(userId, "init", queryStates, cachedEvents, unprocessedEvents, data(thirdPartyData, lookalikeData), eventsCacheSizeLimit) {
            implementation = engineFactory.create(script)
        }
    }

    /**
     * No query states or cached events, so init gets an empty object, an empty array and every
     * event as unprocessed.
     */
    override fun updateScript(
        userId: String,
        sessionId: String,
        script: String,
        events: List<Event>,
        thirdPartyData: Map<String, List<String>>,
        lookalikeData: LookalikeData,
        eventsCacheSizeLimit: Int
    ) = call(userId, "init", emptyMap<String, Any>(), emptyList<Event>(), events, data(thirdPartyData, lookalikeData), eventsCacheSizeLimit) {
        implementation = engineFactory.create(script)
    }

    override fun updateData(
        userId: String,
        thirdPartyData: Map<String, List<String>>,
        lookalikeData: LookalikeData,
        segments: Set<String>
    ) {
        // This is stored first for the same reason as in updateScript: data reads it.
        this.segments = segments
        call(userId, "setData", data(thirdPartyData, lookalikeData))
    }

    /**
     * Uses the stored user id, so states from events processed before any emission go out with an
     * empty id.
     */
    override fun processEvents(events: List<Event>) = call(userId, "process", events)

    /**
     * After this, call finds no implementation and returns, and the completed subject ignores
     * further values.
     */
    override fun close() {
        implementation = null
        states.onComplete()
    }

    private fun data(thirdPartyData: Map<String, List<String>>, lookalikeData: LookalikeData) =
        mapOf("thirdPartyData" to thirdPartyData, "lookalikes" to lookalikeData.models, "segments" to segments.toList())

    /**
     * Calls the script function with the arguments as JSON and emits the states it returns. A
     * script error is reported and leaves the states as they were.
     */
    private fun call(userId: String, function: String, vararg args: Any, load: () -> Unit = {}) {
        try {
            load()
            // For example, process with a list of two events sends one argument, the JSON array of
            // both. With no implementation, call returns before anything changes.
            val result = implementation?.call(function, Array(args.size) { json.toJson(args[it]) }) ?: return
            // Set only once a result exists, so a call with no script loaded leaves the id that
            // processEvents uses unchanged.
            this.userId = userId
            states.onNext(userId to statesAdapter.fromJson(result)!!)
            logger.v { "Script $function: $result" }
        } catch (e: Exception) {
            errorReporter.report("Error in script function $function", e)
        }
    }
}

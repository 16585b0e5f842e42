/*
 * Starts a script-driven event sync engine for the current user and keeps it fed until the
 * returned Completable is disposed. run waits for alias identification, creates one engine, and
 * loads the script, stored query states, fetched events, third-party data, lookalike data,
 * segments, connectivity and cache limit together to initialise it. It then merges long-lived
 * streams that react to script changes, new data, fetched and processed events, and query state
 * output. Query states from the engine are republished through a shared BehaviorSubject and
 * persisted in the repository, which also seeds the next start for the same user.
 */
package com.welredor.android.engine

import arrow.core.None
import arrow.core.Some
import arrow.core.Tuple4
import arrow.core.Tuple7
import arrow.core.Tuple9
import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.common.printDeveloperMessageOnError
import com.welredor.android.common.printDeveloperMessageOnSuccess
import com.welredor.android.config.ConfigProvider
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.EventFetcher
import com.welredor.android.event.EventProcessor
import com.welredor.android.event.LatestEventTimeRepository
import com.welredor.android.event.SegmentEventProcessor
import com.welredor.android.event.SessionIdProvider
import com.welredor.android.event.UserIdAndSessionId
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.event.db.model.mapToEvent
import com.welredor.android.identify.AliasPropertiesPublisher
import com.welredor.android.identify.AliasPublisher
import com.welredor.android.identify.db.model.AliasInfo
import com.welredor.android.logging.Logger
import com.welredor.android.lookalike.LookalikeDataProvider
import com.welredor.android.metrics.Metric
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.rhinoengine.RhinoEventSyncEngine
import com.welredor.android.thirdparty.ThirdPartyDataEventProcessor
import com.welredor.android.thirdparty.ThirdPartyDataProcessor
import com.squareup.moshi.Moshi
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.Singles
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

/**
 * Owns the engine lifecycle as an EngineManager; every collaborator is injected, and the only
 * state it writes is the query state subject, the repository, the event DAO and the
 * latest-event-time store.
 */
@Suppress("LongParameterList", "TooManyFunctions", "LongMethod", "DEPRECATION")
internal class EventSyncManager(
    private val moshi: Moshi,
    private val queryStatesSubject: BehaviorSubject<Pair<String, Map<String, QueryState>>>,
    private val sessionIdProvider: SessionIdProvider,
    private val scriptProvider: ScriptProvider,
    private val configProvider: ConfigProvider,
    private val eventFetcher: EventFetcher,
    private val eventProcessor: EventProcessor,
    private val segmentEventProcessor: SegmentEventProcessor,
    private val lookalikeProvider: LookalikeDataProvider,
    private val thirdPartyDataProcessor: ThirdPartyDataProcessor,
    private val thirdPartyDataEventProcessor: ThirdPartyDataEventProcessor,
    private val eventDao: EventDao,
    private val aliasPublisher: AliasPublisher,
    private val aliasPropertiesPublisher: AliasPropertiesPublisher,
    private val repository: NamedRepositoryAdapter<Pair<String, Map<String, QueryState.EventSyncQueryState>>>,
    private val latestFetchedEventTimeRepository: LatestEventTimeRepository,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val metricTracker: MetricTracker,
    private val errorReporter: ErrorReporter,
    private val logger: Logger,
    private val engineFactory: EngineImplementationFactory
) : EngineManager {

    /**
     * hide() gives callers a read-only view, so only handleQueryStatesChange can push into the
     * shared subject; being a BehaviorSubject, new subscribers get the latest pair at once.
     */
    override val queryStatesObservable: Observable<Pair<String, Map<String, QueryState>>> =
        queryStatesSubject.hide()

    /**
     * Under RxJava merge semantics an error from any merged source, or from any stream in the
     * per-engine mergeArray, ends the whole Completable, and disposing it disposes the engine
     * through createEngine.
     */
    override fun run(): Completable =
        waitForIdentify().flatMapCompletable { aliases ->
            Observable
                .merge(
                    createEngine(),
                    thirdPartyDataProcessor.process().toObservable(),
                    aliasPublisher.publishChanges(aliases).toObservable(),
                    aliasPropertiesPublisher.publish().toObservable()
                )
                .doOnNext { logger.v { "Engine created" } }
                .compose(initializeEngine())
                .doOnNext { logger.v { "Engine initialised" } }
                .flatMapCompletable { (engine, tpd, lookalikes, segments) ->
                    Completable.defer {
                        // Deferred so the repository snapshot read for
                        // thirdPartyDataEventProcessor is taken when this Completable is
                        // subscribed, after initialisation, rather than when the lambda is built.
                        Completable.mergeArray(
                            engine.handleQueryStatesChange(),
                            handleScriptChanges(engine, engine),
                            serializeQueryStates(engine),
                            eventFetcher.monitor(engine, engine),
                            eventProcessor.process(engine, engine, engine),
                            segmentEventProcessor.process(
                                object : QueryStateProvider {
                                    // Adapts the engine to a plain QueryStateProvider by
                                    // re-emitting each pair as a new Pair holding the same user id
                                    // and map.
                                    override val queryStatesObservable: Observable<Pair<String, Map<String, QueryState>>>
                                        get() = engine.queryStatesObservable.map { it.first to it.second }
                                }
                            ),

                            thirdPartyDataEventProcessor.process(
                                repository.get()
                                    .toOption()
                                    .map { it.first to it.second }
                                    .getOrElse { "" to emptyMap() },
                                engine
                            ),
                            handleDataChange(engine, engine, tpd, lookalikes, segments)
                        )
                    }
                }
        }

    /**
     * Waits one second, then gives publishFirst five seconds; a timeout or any other error becomes
     * an empty alias list, so run carries on without aliases instead of failing.
     */
    private fun waitForIdentify(): Single<List<AliasInfo>> =
        Single
            .timer(1, TimeUnit.SECONDS)
            .flatMap {
                // TIMEOUT_FOR_IDENTIFY_IN_MS is 5,000, so the longest wait here is about six
                // seconds in total.
                aliasPublisher
                    .publishFirst()
                    .timeout(TIMEOUT_FOR_IDENTIFY_IN_MS, TimeUnit.MILLISECONDS)
                    .onErrorReturnItem(emptyList())
            }

    /**
     * Observable.using ties the engine's lifetime to the subscription: the engine is emitted once,
     * never completes, and close is called when the stream is disposed.
     */
    private fun createEngine(): Observable<EventSyncEngine> =
        Observable.using(
            { RhinoEventSyncEngine(moshi, engineFactory, errorReporter, logger) },
            { Observable.just<EventSyncEngine>(it).concatWith(Observable.never()) },
            EventSyncEngine::close
        )

    /**
     * Yields the engine together with the third-party data, lookalike data and segments it was
     * initialised with, so handleDataChange can skip re-applying those same values.
     */
    private fun initializeEngine(): ObservableTransformer<EventSyncEngine, Tuple4<EventSyncEngine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>> =
        ObservableTransformer {
            // Only the first session id emitted is used for initialisation; later session changes
            // do not re-run this step.
            it.flatMapSingle { engine ->
                sessionIdProvider
                    .sessionIdObservable()
                    .firstOrError()
                    .flatMap { userIdAndSessionId ->
                        initializeEngineForSession(engine, userIdAndSessionId)
                    }
                    .observeOn(Schedulers.io())
                    .map { (_, _, _, _, tpd, lookalikeData, segments) ->
                        Tuple4(engine, tpd, lookalikeData, segments)
                    }
            }
        }

    /**
     * Gathers every input in parallel with zip, and any failure fails initialisation; the side
     * effects then run on the engine's scheduler, with the engine loaded first and events
     * persisted afterwards.
     */
    private fun initializeEngineForSession(
        engine: EventSyncEngine,
        userIdAndSessionId: UserIdAndSessionId
    ): Single<Tuple9<String, UserIdAndSessionId, Map<String, QueryState.EventSyncQueryState>, EventFetcher.UserEvents, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>, Boolean, Int>> {

        // The first script value is consumed here, which is why handleScriptChanges skips one.
        val fetchScript: Single<String> = scriptProvider.script
            .firstOrError()
            .printDeveloperMessageOnError(logger, "fetching script")
            .printDeveloperMessageOnSuccess(logger) { "Fetched script" }

        // The segment processor is initialised with the stored states and replays cached and
        // unprocessed events before its state is read, so the segment state captured below already
        // reflects those events.
        val fetchEventsAndUpdateSegments = getEventsAndQueryStatesForUser(userIdAndSessionId.userId)
            .doOnSuccess { (initialisedState, events) ->
                segmentEventProcessor.initialiseWithUser(userIdAndSessionId.userId, initialisedState)
                // Cached events come before unprocessed ones in the sequence passed to
                // processEvents.
                segmentEventProcessor
                    .processEvents(userIdAndSessionId.userId, (events.cached + events.unprocessed).asSequence())
            }
            .flatMap { (queryStates, events) ->
                segmentEventProcessor
                    .segmentStateObservable()
                    .firstOrError()
                    .map { segmentState ->
                        Triple(queryStates, events, segmentState)
                    }
            }

        // Each source below contributes only its current value; later changes are handled by
        // handleDataChange and handleScriptChanges.
        val thirdPartyData = thirdPartyDataProcessor.thirdPartyDataObservable()
            .firstOrError()
        // Read with firstOrError, like the other data sources here.
        val lookalikeData = lookalikeProvider.lookalikeData()
            .firstOrError()
        // Any status other than NOT_CONNECTED counts as online; the flag feeds only the
        // initialisation metric.
        val online = networkConnectivityProvider
            .getObservable()
            .firstOrError()
            .map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
        // The same limit is passed to the engine and to both insertEvents calls.
        val eventsCacheSizeLimit = configProvider
            .configuration
            .firstOrError()
            .map(SdkConfiguration::eventsCacheSizeLimit)

        // Fetch the data
        return Singles.zip(
            fetchScript,
            fetchEventsAndUpdateSegments,
            thirdPartyData,
            lookalikeData,
            online,
            eventsCacheSizeLimit
        ) { script, (queryStates, events, segmentsInfo), tpd, lookalikeData, online, eventsCacheSizeLimit ->
            Tuple9(script, userIdAndSessionId, queryStates, events, tpd, lookalikeData, segmentsInfo, online, eventsCacheSizeLimit)
        }
            .observeOn(engine.engineScheduler())
            .doOnSuccess { (script, userDetails, queryStates, fetchedEvents, tpd, lookalikeData, segmentInfo, online, eventsCacheSizeLimit) ->

                metricTracker.trackTime(
                    {
                        // Timed as the engine initialisation metric; receives stored query states
                        // plus cached and unprocessed events mapped from entities.
                        engine.updateScript(
                            userDetails.userId,
                            userDetails.sessionId,
                            script,
                            queryStates,
                            fetchedEvents.cached.map(EventEntity::mapToEvent),
                            fetchedEvents.unprocessed.map(EventEntity::mapToEvent),
                            tpd,
                            segmentInfo.second,
                            lookalikeData,
                            eventsCacheSizeLimit
                        )
                    },
                    { Metric.engineInitialisationTime(it) }
                )
                // Memory is sampled right after the engine has loaded the script and events.
                metricTracker.trackMemory()
                // Tagged with whether the device was online when initialisation data was gathered.
                metricTracker.trackMetric(
                    Metric.initialisation(online)
                )

                // Records the size of whatever is stored before the engine's first new query
                // states are serialised.
                trackQueryStateSize()

                // Cached events are written only when the fetcher flags them for persistence.
                if (fetchedEvents.persistCachedEvents) {
                    // Spreads the list into the vararg parameter; an empty list inserts nothing.
                    eventDao.insertEvents(eventsCacheSizeLimit, *fetchedEvents.cached.toTypedArray())
                }

                // Unprocessed events are always written, capped by the same cache size limit.
                eventDao.insertEvents(eventsCacheSizeLimit, *fetchedEvents.unprocessed.toTypedArray())
                // Saves the latest fetched event time for this user.
                latestFetchedEventTimeRepository.setLatestEventTime(
                    userDetails.userId,
                    fetchedEvents.latestFetchedEventTime
                )
            }
    }

    /**
     * Chooses between the new-user and existing-user fetch based on whom the stored query states
     * belong to.
     */
    private fun getEventsAndQueryStatesForUser(
        currentUserId: String
    ): Single<Pair<Map<String, QueryState.EventSyncQueryState>, EventFetcher.UserEvents>> {
        // Stored states are kept only when they belong to the current user; for example stored
        // ("u1", states) with current user "u2" becomes None.
        val initialisedState = repository.get()
            .toOption()
            .filter { initialisedState ->
                initialisedState.first == currentUserId
            }
        // Exhaustive over the Option, so no else branch is needed.
        return when (initialisedState) {
            // Unknown or changed user: start from no query states.
            None -> {
                // Runs when the Single is built, not on subscription, replacing any previous
                // user's states with an empty map before fetching.
                repository.store(currentUserId to mapOf())
                // ignoreImported is false in both branches.
                eventFetcher
                    .fetchEventsForNewUser(currentUserId, ignoreImported = false)
                    .map { events ->
                        mapOf<String, QueryState.EventSyncQueryState>() to events
                    }
            }
            is Some -> {
                // Reuses the persisted query states for the returning user.
                val states = initialisedState.t.second
                // Pairs the fetched events with the stored states.
                eventFetcher
                    .fetchEventsForExistingUser(currentUserId, ignoreImported = false)
                    .map { events ->
                        states to events
                    }
            }
        }
    }

    /**
     * combineLatest emits only once all three sources have a value; the seeded initial triple plus
     * distinctUntilChanged means a first combined value equal to the seed is dropped, and only
     * real changes reach updateData on the engine scheduler.
     */
    private fun handleDataChange(
        engine: EventSyncEngineStateTracker,
        engineScheduler: EngineScheduler,
        tpd: Map<String, List<String>>,
        lookalikes: LookalikeData,
        userIdAndSegments: Pair<String, Set<String>>
    ): Completable =
        Observables
            .combineLatest(
                thirdPartyDataProcessor.thirdPartyDataObservable(),
                lookalikeProvider.lookalikeData(),
                segmentEventProcessor.segmentStateObservable()
            )
            .startWith(
                Triple(
                    tpd,
                    lookalikes,
                    userIdAndSegments
                )
            )
            .distinctUntilChanged()
            .skip(1) // The initial state has already been applied when the engine was initialised
            .observeOn(engineScheduler.engineScheduler())
            .doOnNext { (tpd, lookalikes, userIdAndSegments) ->
                engine.updateData(userIdAndSegments.first, tpd, lookalikes, userIdAndSegments.second)
            }
            .ignoreElements()

    /**
     * Forwards every query state emission to the shared subject on the IO scheduler, so
     * subscribers of queryStatesObservable are not called on the engine's thread.
     */
    private fun EventSyncQueryStateProvider.handleQueryStatesChange(): Completable =
        queryStatesObservable
            .observeOn(Schedulers.io())
            .doOnNext { queryStatesSubject.onNext(it) }
            .ignoreElements()

    /**
     * switchMapSingle drops an in-flight gather when a newer script arrives, so only the latest
     * script is applied; reloads use processed events from the DAO, not a fresh fetch.
     */
    private fun handleScriptChanges(
        engine: EventSyncEngineStateTracker,
        engineScheduler: EngineScheduler
    ): Completable =
        // Drop first as we fetch the script explicitly on start up
        scriptProvider.script
            .skip(1)
            .switchMapSingle { script ->
                val eventsForSessionId = sessionIdProvider
                    .sessionIdObservable()
                    .firstOrError()
                    .flatMap { userIdAndSessionId ->
                        eventDao.processedEventsForUser(userIdAndSessionId.userId)
                            .map { it.map(EventEntity::mapToEvent) }
                            .map { userIdAndSessionId to it }
                    }
                // As at start-up, only current values are read for each reload.
                val thirdPartyData = thirdPartyDataProcessor.thirdPartyDataObservable().firstOrError()
                // Read with firstOrError, like the other reload inputs.
                val lookalikeData = lookalikeProvider.lookalikeData().firstOrError()
                // Mapped before firstOrError, unlike at start-up; the result is the same first
                // value.
                val online = networkConnectivityProvider
                    .getObservable()
                    .map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
                    .firstOrError()
                // Current cache limit for this reload.
                val eventsCacheSizeLimit = configProvider
                    .configuration
                    .map(SdkConfiguration::eventsCacheSizeLimit)
                    .firstOrError()

                // The script from switchMapSingle is carried into the tuple so the engine receives
                // it alongside the gathered data.
                Singles.zip(
                    eventsForSessionId,
                    thirdPartyData,
                    lookalikeData,
                    online,
                    eventsCacheSizeLimit
                ) { fetchedData, tpd, lookalikeData, online, eventsCacheSizeLimit ->
                    Tuple7(script, fetchedData.first, fetchedData.second, tpd, lookalikeData, online, eventsCacheSizeLimit)
                }
            }
            .observeOn(engineScheduler.engineScheduler())
            .doOnNext { (script, userDetails, events, tpd, lookalikeData, online, eventsCacheSizeLimit) ->
                metricTracker.trackTime(
                    {
                        // This updateScript overload takes no query states.
                        engine.updateScript(
                            userDetails.userId,
                            userDetails.sessionId,
                            script,
                            events,
                            tpd,
                            lookalikeData,
                            eventsCacheSizeLimit
                        )
                    },
                    { Metric.scriptUpdateTime(it) }
                )
                // Reuses the initialisation metric for script reloads.
                metricTracker.trackMetric(
                    Metric.initialisation(online)
                )
                // Memory is sampled after the metric here, whereas start-up samples it before.
                metricTracker.trackMemory()
            }
            .ignoreElements()

    /**
     * Persists every query state emission on the IO scheduler, so the next start for the same user
     * can resume from it.
     */
    private fun serializeQueryStates(engine: EventSyncQueryStateProvider): Completable =
        engine.queryStatesObservable
            .observeOn(Schedulers.io())
            .doOnNext {
                // Overwrites the previous stored pair.
                repository.store(it)
                // Measured after storing, so the metric reflects the new value.
                trackQueryStateSize()
            }
            .ignoreElements()

    /**
     * Reports the raw stored length, or zero when nothing is stored.
     */
    private fun trackQueryStateSize() {
        // Length is that of the raw string, not a count of query states.
        metricTracker.trackMetric(Metric.queryStateSizeTotalInBytes(repository.getRaw()?.length ?: 0))
    }

    /**
     * Holds the identify timeout used by waitForIdentify.
     */
    companion object {
        /**
         * Measured in milliseconds.
         */
        private const val TIMEOUT_FOR_IDENTIFY_IN_MS: Long = 5_000
    }
}

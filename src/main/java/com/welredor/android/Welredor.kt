/*
 * Builds the SDK's object graph at construction: one Retrofit client that adds the API key and
 * workspace id to every request, one database with its DAOs, providers sharing one preferences
 * file, and the engine manager that consumes them. The init block subscribes four long-running
 * jobs on the io scheduler and keeps them in disposables, which close() disposes. The engine's
 * query states feed the reactions map read through currentReactions. trackPage and ViewTracker
 * store page_view and page_engagement events in the background. Properties are initialized top to
 * bottom, so each may use only those above it.
 */
package com.welredor.android

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.welredor.android.aaid.AaidAliasProvider
import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.common.PairJsonAdapter
import com.welredor.android.common.UserAgentProvider
import com.welredor.android.common.db.WelredorDatabase
import com.welredor.android.common.model.RequestError
import com.welredor.android.config.ConfigProvider
import com.welredor.android.config.api.ConfigApi
import com.welredor.android.engine.EventSyncManager
import com.welredor.android.engine.ScriptProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorPublisher
import com.welredor.android.errorreporting.ErrorReporterImpl
import com.welredor.android.errorreporting.api.ErrorApi
import com.welredor.android.errorreporting.db.ErrorDao
import com.welredor.android.event.EventFetcher
import com.welredor.android.event.EventProcessor
import com.welredor.android.event.EventPublisher
import com.welredor.android.event.LatestEventTimeRepository
import com.welredor.android.event.SegmentEventProcessor
import com.welredor.android.event.SessionIdProvider
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.identify.AliasPropertiesPublisher
import com.welredor.android.identify.AliasPublisher
import com.welredor.android.identify.UserIdProvider
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.logging.AndroidLogger
import com.welredor.android.logging.Logger
import com.welredor.android.lookalike.LookalikeDataProvider
import com.welredor.android.metrics.ApiFunction
import com.welredor.android.metrics.Metric
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.AndroidNetworkConnectivityProvider
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.rhinoengine.RhinoEngineImplementationFactory
import com.welredor.android.thirdparty.ThirdPartyDataEventProcessor
import com.welredor.android.thirdparty.ThirdPartyDataProcessor
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import java.io.Closeable
import java.util.UUID

/**
 * The SDK. Building it starts its jobs (identify, the engine and its reactions, sending events
 * and error reports); close() stops them. The server's base URL is the application's meta-data
 * entry "com.welredor.android.BASE_URL".
 */
class Welredor private constructor(
    context: Context,
    private val workspaceId: UUID,
    apiKey: UUID,
    customAliases: List<Alias>
) : WelredorSdk, Closeable {

    private val logger: Logger = AndroidLogger()
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val preferences = context.getSharedPreferences("welredor", Context.MODE_PRIVATE)
    /**
     * The !! makes construction throw if the meta-data entry is missing, and Retrofit's baseUrl
     * also requires the value to be a valid URL ending in a slash.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData.getString(BASE_URL_KEY)!!
        )
        .client(
            OkHttpClient.Builder().addInterceptor { chain ->
                val request = chain.request()
                // Every call through this client, whatever API it belongs to, gets the API key as
                // k and the workspace id as workspace query parameters.
                val url = request.url.newBuilder()
                    .addQueryParameter("k", apiKey.toString())
                    .addQueryParameter("workspace", workspaceId.toString())
                    .build()
                chain.proceed(request.newBuilder().url(url).build())
            }.build()
        )
        .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
    private val configApi = retrofit.create(ConfigApi::class.java)
    private val eventApi = retrofit.create(EventApi::class.java)
    private val identifyApi = retrofit.create(IdentifyApi::class.java)

    private val database = WelredorDatabase(context)
    internal val eventDao = EventDao(database, moshi)
    internal val errorDao = ErrorDao(database)
    internal val aliasDao = AliasDao(database, moshi)

    private val userIdProvider = UserIdProvider(preferences)
    private val sessionIdProvider = SessionIdProvider(userIdProvider)
    private val connectivity = AndroidNetworkConnectivityProvider(context)
    private val networkErrorHandler = NetworkErrorHandler(connectivity)
    private val configProvider = ConfigProvider(configApi, preferences, moshi, logger)
    private val scriptProvider = ScriptProvider(configApi, preferences, logger)
    private val metricTracker = MetricTracker(logger)
    private val latestEventTime = LatestEventTimeRepository(preferences)

    /**
     * A null versionName becomes an empty string, and currentTimeMillis is passed as a function so
     * each report reads the clock anew.
     */
    internal val errorReporter = ErrorReporterImpl(
        configProvider, scriptProvider, errorDao, userIdProvider, UserAgentProvider(),
        Build.MANUFACTURER, Build.VERSION.RELEASE, context.packageName,
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty(),
        logger, System::currentTimeMillis
    )
    private val aaidAliasProvider = AaidAliasProvider(context).also { it.errorReporter = errorReporter }

    /**
     * The cache limit goes in as a function reference, so each use reads the limit in force then.
     * Query states are kept under queryStates as a JSON array of the user id and the state map,
     * written through PairJsonAdapter.
     */
    private val engineManager = EventSyncManager(
        moshi,
        BehaviorSubject.create(),
        sessionIdProvider,
        scriptProvider,
        configProvider,
        EventFetcher(eventApi, eventDao, latestEventTime, userIdProvider, ::eventsCacheSizeLimit),
        EventProcessor(eventDao),
        SegmentEventProcessor(),
        LookalikeDataProvider(),
        ThirdPartyDataProcessor(),
        ThirdPartyDataEventProcessor(),
        eventDao,
        AliasPublisher(identifyApi, userIdProvider, customAliases, listOf(aaidAliasProvider), errorReporter),
        AliasPropertiesPublisher(identifyApi, moshi.adapter(RequestError::class.java), aliasDao, errorReporter, logger),
        NamedRepositoryAdapter(
            preferences,
            "queryStates",
            PairJsonAdapter(
                moshi.adapter(String::class.java),
                moshi.adapter(
                    Types.newParameterizedType(Map::class.java, String::class.java, QueryState.EventSyncQueryState::class.java)
                )
            )
        ),
        latestEventTime,
        connectivity,
        metricTracker,
        errorReporter,
        logger,
        RhinoEngineImplementationFactory()
    )

    /**
     * Written on an io thread by the query-state job and read by callers on any thread. Volatile
     * makes each new map visible, and the map is always replaced, never changed in place.
     */
    @Volatile
    private var reactions: Map<String, List<String>> = emptyMap()

    @Volatile
    private var viewId: String? = null

    private val disposables = CompositeDisposable()

    /**
     * This block runs after every property above it, so disposables already exists here. Each job
     * runs on the io scheduler, and an error ends only that job and is reported while the others
     * keep running. The last job turns each query-state emission into a new reactions map and
     * emits nothing itself.
     */
    init {
        listOf(
            engineManager.run(),
            ErrorPublisher(retrofit.create(ErrorApi::class.java), errorDao, connectivity, networkErrorHandler, logger).publish(),
            EventPublisher(eventApi, eventDao, networkErrorHandler).publish(),
            engineManager.queryStatesObservable.doOnNext { (_, states) -> reactions = reactionsOf(states) }.ignoreElements()
        ).forEach { job ->
            disposables.add(job.subscribeOn(Schedulers.io()).subscribe({}, { errorReporter.report("SDK job stopped", it) }))
        }
    }

    /** The reactions of the queries whose result holds, merged per platform key. */
    private fun reactionsOf(states: Map<String, QueryState>) =
        states.values
            .filter { it.result }
            .flatMap { it.reactions.entries }
            .groupBy({ it.key }, { it.value })
            .mapValues { (_, segments) -> segments.flatten().distinct() }

    /**
     * blockingFirst blocks the calling thread until a configuration is present; ConfigProvider
     * reads the stored or default one as it is built, so the server is not awaited.
     */
    private fun eventsCacheSizeLimit() = configProvider.configuration.blockingFirst().eventsCacheSizeLimit

    /**
     * Example: two queries whose result is true, with dfp lists [1, 2] and [2, 3], give dfp [1, 2,
     * 3]; queries whose result is false add nothing.
     */
    override val currentReactions: Map<String, List<String>> get() = reactions

    override fun currentUserId(): String = userIdProvider.currentUserId()

    override fun workspaceId(): String = workspaceId.toString()

    override fun viewId(): String? = viewId

    override fun sessionId(): String? = sessionIdProvider.sessionId()

    override fun logger(): Logger = logger

    /**
     * The time is recorded only when block returns normally. An Exception, and no other kind of
     * Throwable, is reported under the function's name and rethrown unchanged.
     */
    override fun <T> trackApiCall(apiFunction: ApiFunction, block: () -> T): T =
        try {
            metricTracker.trackTime(block) { Metric.apiCallTime(apiFunction, it) }
        } catch (e: Exception) {
            errorReporter.report("Error in $apiFunction", e)
            throw e
        }

    /**
     * Starts a page view (returns at once; the event is stored and sent in the background).
     */
    fun trackPage(eventProperties: EventProperties?, title: String?, url: Uri?, referrer: Uri?): PageTracker {
        // Each page view gets a fresh id that becomes the current view id, replacing any earlier
        // one even if that one's tracker is still open.
        val viewId = UUID.randomUUID().toString()
        this.viewId = viewId
        // With Kotlin's map plus the right side wins, so title, url and referrer replace caller
        // properties under the same keys, and each is null when not given.
        track(
            "page_view",
            viewId,
            eventProperties?.values.orEmpty() +
                mapOf("title" to title, "url" to url?.toString(), "referrer" to referrer?.toString())
        )
        return ViewTracker(viewId)
    }

    private fun track(name: String, viewId: String, properties: Map<String, Any?>) {
        val event = EventEntity(
            UUID.randomUUID().toString(), currentUserId(), sessionIdProvider.sessionId(), viewId, name,
            System.currentTimeMillis(), properties, processed = false, published = false
        )
        // The insert runs on the io scheduler and track returns at once. Its subscription is not
        // added to disposables, so close() does not cancel it; on failure the error is reported
        // and the event is not stored.
        Completable.fromAction { eventDao.insertEvents(eventsCacheSizeLimit(), event) }
            .subscribeOn(Schedulers.io())
            .subscribe({}, { errorReporter.report("Unable to store $name", it) })
    }

    /**
     * Disposes the jobs subscribed in init; trackers still open can go on storing events
     * afterwards.
     */
    override fun close() = disposables.dispose()

    /**
     * Measures time with SystemClock.elapsedRealtime, which counts milliseconds since boot and
     * does not jump when the wall clock is changed. Example: made at 1000, paused at 4000, resumed
     * at 10000 and closed at 12000 gives activeTime 3000 + 2000 = 5000 ms.
     */
    private inner class ViewTracker(private val viewId: String) : PageTracker {
        private var activeTime = 0L
        private var resumedAt: Long? = SystemClock.elapsedRealtime()
        private var closed = false

        override fun resume() {
            if (resumedAt == null) resumedAt = SystemClock.elapsedRealtime()
        }

        override fun pause() {
            resumedAt?.let { activeTime += SystemClock.elapsedRealtime() - it }
            resumedAt = null
        }

        // Runs only once. It pauses first so time up to the close counts, and it clears the SDK's
        // view id only if no later page view has replaced it.
        override fun close() {
            if (closed) return
            closed = true
            pause()
            track("page_engagement", viewId, mapOf("activeTime" to activeTime))
            if (this@Welredor.viewId == viewId) this@Welredor.viewId = null
        }
    }

    class Builder {
        private var context: Context? = null
        private var workspaceId: UUID? = null
        private var apiKey: UUID? = null
        private val customAliases = mutableListOf<Alias>()

        /**
         * Keeps the application context, so the SDK holds no reference to an activity.
         */
        fun context(context: Context): Builder = apply { this.context = context.applicationContext }

        fun workspaceId(workspaceId: UUID): Builder = apply { this.workspaceId = workspaceId }

        fun apiKey(apiKey: UUID): Builder = apply { this.apiKey = apiKey }

        fun customAlias(alias: Alias): Builder = apply { customAliases += alias }

        /**
         * Throws NullPointerException if context, workspace id or API key is unset; the alias list
         * is copied, so later customAlias calls do not reach the built SDK.
         */
        fun build(): Welredor = Welredor(context!!, workspaceId!!, apiKey!!, customAliases.toList())
    }

    private companion object {
        const val BASE_URL_KEY = "com.welredor.android.BASE_URL"
    }
}
